package com.privonor.android.mobile;

/**
 * Receives the outcome of {@link BillingClient.Builder#buildAsync}.
 */
public interface IBillingClientCreateListener {
    void onBillingClientCreated(BillingClient billingClient);

    void onBillingClientCreateFailed(BillingResult billingResult);
}
