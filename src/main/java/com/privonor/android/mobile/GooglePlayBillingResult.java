package com.privonor.android.mobile;

/**
 * Response code and debug message of a Google Play Billing result. The own response codes copy
 * Google Play's.
 */
final class GooglePlayBillingResult {
    private final int responseCode;
    private final String debugMessage;

    private GooglePlayBillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    static GooglePlayBillingResult of(com.android.billingclient.api.BillingResult result) {
        return new GooglePlayBillingResult(result.getResponseCode(), result.getDebugMessage());
    }

    int getResponseCode() {
        return responseCode;
    }

    boolean isSuccessful() {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * A lost service connection and a network error may pass on a new attempt; any other failure
     * stays.
     */
    boolean isRecoverable() {
        return responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR;
    }

    BillingResult toBillingResult() {
        return BillingResult.create(responseCode, debugMessage);
    }
}
