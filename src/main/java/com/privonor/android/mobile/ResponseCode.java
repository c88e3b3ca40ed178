/*
 * Maps the integer billing response codes to named constants so that a result can print a readable
 * name instead of a number; fromResponseCode looks a code up.
 */
package com.privonor.android.mobile;

/**
 * Named form of a {@link BillingClient.BillingResponseCode}, printed by
 * {@link BillingResult#toString()}. A code with no name maps to UNKNOWN.
 */
enum ResponseCode {
    FEATURE_NOT_SUPPORTED(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED),
    SERVICE_DISCONNECTED(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED),
    OK(BillingClient.BillingResponseCode.OK),
    USER_CANCELED(BillingClient.BillingResponseCode.USER_CANCELED),
    SERVICE_UNAVAILABLE(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE),
    BILLING_UNAVAILABLE(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE),
    ITEM_UNAVAILABLE(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE),
    DEVELOPER_ERROR(BillingClient.BillingResponseCode.DEVELOPER_ERROR),
    ERROR(BillingClient.BillingResponseCode.ERROR),
    ITEM_ALREADY_OWNED(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED),
    ITEM_NOT_OWNED(BillingClient.BillingResponseCode.ITEM_NOT_OWNED),
    NETWORK_ERROR(BillingClient.BillingResponseCode.NETWORK_ERROR),
    /**
     * Catch-all for codes that no other constant carries; it is never matched by a known code
     * unless one equals Integer.MIN_VALUE.
     */
    UNKNOWN(Integer.MIN_VALUE);

    private final int code;

    ResponseCode(int code) {
        this.code = code;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches, so a code
     * shared by two constants would give the earlier one; a code no constant holds falls through
     * to UNKNOWN.
     */
    static ResponseCode fromResponseCode(int code) {
        for (final ResponseCode responseCode : values()) {
            if (responseCode.code == code) {
                return responseCode;
            }
        }
        return UNKNOWN;
    }
}
