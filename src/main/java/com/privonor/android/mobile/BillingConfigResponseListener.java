package com.privonor.android.mobile;

import androidx.annotation.Nullable;

/**
 * Receives the result of {@link BillingClient#getBillingConfigAsync}, called on the main thread.
 * The config is null on failure.
 */
public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, @Nullable Object billingConfig);
}
