package com.privonor.android.mobile;

import java.util.List;

/**
 * One purchases update from Google Play Billing. The user-choice impl that takes it is TODO and
 * reads nothing from it, so the update is not kept.
 */
final class GooglePlayPurchasesUpdatePayload {

    GooglePlayPurchasesUpdatePayload(com.android.billingclient.api.BillingResult billingResult,
                                     List<com.android.billingclient.api.Purchase> purchases) {
    }
}
