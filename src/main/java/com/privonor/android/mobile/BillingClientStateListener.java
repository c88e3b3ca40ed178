package com.privonor.android.mobile;

/**
 * Receives the result of {@link BillingClient#startConnection}, called on the main thread.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
