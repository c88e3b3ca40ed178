package com.privonor.android.mobile;

/**
 * Receives the result of {@link BillingClient#acknowledgePurchase}, called on the main thread.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
