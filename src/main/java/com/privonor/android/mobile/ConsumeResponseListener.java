package com.privonor.android.mobile;

import androidx.annotation.Nullable;

/**
 * Receives the result of {@link BillingClient#consumeAsync}, called on the main thread. The token
 * of the consumed purchase is null on failure.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, @Nullable String purchaseToken);
}
