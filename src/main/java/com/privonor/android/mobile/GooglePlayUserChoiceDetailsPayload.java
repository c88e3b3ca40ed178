package com.privonor.android.mobile;

/**
 * The details of a user's choice of alternative billing, from Google Play Billing. The user-choice
 * impl that takes them is TODO and reads nothing from them, so they are not kept.
 */
final class GooglePlayUserChoiceDetailsPayload {

    GooglePlayUserChoiceDetailsPayload(com.android.billingclient.api.UserChoiceDetails userChoiceDetails) {
    }
}
