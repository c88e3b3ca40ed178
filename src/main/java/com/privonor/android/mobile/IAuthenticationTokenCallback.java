package com.privonor.android.mobile;

import androidx.annotation.Nullable;

/**
 * Receives the result of {@link BillingClient#getAuthenticationToken}, called on the main thread.
 * The token is null on failure.
 */
public interface IAuthenticationTokenCallback {
    void onAuthenticationTokenReceived(BillingResult billingResult, @Nullable AuthToken authToken);
}
