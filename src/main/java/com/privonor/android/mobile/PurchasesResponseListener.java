package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the result of {@link BillingClient#queryPurchasesAsync}, called on the main thread. The
 * list is null on failure.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, @Nullable List<Purchase> purchases);
}
