package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;

/**
 * Wraps a Google Play billing client and its connection.
 */
final class GooglePlayBillingClient {
    private final com.android.billingclient.api.BillingClient billingClient;
    private volatile boolean connected = false;
    private volatile boolean wasConnected = false;

    GooglePlayBillingClient(com.android.billingclient.api.BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    /**
     * Completes with the setup result, or with SERVICE_DISCONNECTED when the service goes away
     * before setup finishes. A client that was connected once and whose setup now reports
     * BILLING_UNAVAILABLE no longer suits the device: onBecameIncompatible runs then.
     */
    CompletableFuture<GooglePlayBillingResult> connect(Runnable onBecameIncompatible) {
        final CompletableFuture<GooglePlayBillingResult> future = new CompletableFuture<>();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                final GooglePlayBillingResult result = GooglePlayBillingResult.of(billingResult);
                connected = result.isSuccessful();
                if (connected) {
                    wasConnected = true;
                } else if (wasConnected && result.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    onBecameIncompatible.run();
                }
                future.complete(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
                future.complete(GooglePlayBillingResult.of(com.android.billingclient.api.BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        .setDebugMessage("Google Play Billing service has disconnected")
                        .build()));
            }
        });
        return future;
    }

    boolean isConnected() {
        return connected;
    }

    void shutdown() {
        connected = false;
        billingClient.endConnection();
    }

    com.android.billingclient.api.BillingClient getBillingClient() {
        return billingClient;
    }
}
