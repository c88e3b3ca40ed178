/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, 6.x shape): the client and its builder.
 * The real library only works against Play services and the Play Store's billing service,
 * which this machine lacks. The stand-in client connects, answers the billing config with the
 * device locale's country and holds no purchases.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
    }

    private volatile boolean connected;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The stand-in makes no purchase, so the listeners are never called and are not kept.
     */
    public static final class Builder {
        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enableUserChoiceBilling(UserChoiceBillingListener listener) {
            return this;
        }

        public Builder enableAlternativeBillingOnly() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /** Listeners hear back on the main thread, as with the real library. */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    /** No feature beyond the basics: there is no Play Store to offer them. */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported by the Google Play Billing stand-in");
    }

    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
        post(() -> listener.onAlternativeBillingOnlyAvailabilityResponse(
                result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported by the Google Play Billing stand-in")));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        if (!connected) {
            post(() -> listener.onBillingConfigResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null));
            return;
        }
        final BillingConfig config = new BillingConfig(Locale.getDefault().getCountry());
        post(() -> listener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), config));
    }
}
