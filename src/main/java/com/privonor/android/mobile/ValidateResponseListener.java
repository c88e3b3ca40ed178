package com.privonor.android.mobile;

import androidx.annotation.Nullable;

/**
 * Receives the result of {@link BillingClient#validateAsync}, called on the main thread. The token
 * of the validated purchase is null on failure.
 */
public interface ValidateResponseListener {
    void onValidateResponse(BillingResult billingResult, @Nullable String purchaseToken);
}
