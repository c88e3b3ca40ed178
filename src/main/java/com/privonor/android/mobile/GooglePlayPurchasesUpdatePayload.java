package com.privonor.android.mobile;

import java.util.List;

/**
 * One purchases update from Google Play Billing. The purchase list may be null.
 */
final class GooglePlayPurchasesUpdatePayload {
    private final com.android.billingclient.api.BillingResult billingResult;
    private final List<com.android.billingclient.api.Purchase> purchases;

    GooglePlayPurchasesUpdatePayload(com.android.billingclient.api.BillingResult billingResult,
                                     List<com.android.billingclient.api.Purchase> purchases) {
        this.billingResult = billingResult;
        this.purchases = purchases;
    }

    com.android.billingclient.api.BillingResult getBillingResult() {
        return billingResult;
    }

    List<com.android.billingclient.api.Purchase> getPurchases() {
        return purchases;
    }
}
