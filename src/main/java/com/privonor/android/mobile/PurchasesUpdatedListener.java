package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives purchase updates, called on the main thread. The purchases are null on failure.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases);
}
