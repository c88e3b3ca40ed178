package com.privonor.android.mobile;

/**
 * The details of a user's choice of alternative billing, from Google Play Billing.
 */
final class GooglePlayUserChoiceDetailsPayload {
    private final com.android.billingclient.api.UserChoiceDetails userChoiceDetails;

    GooglePlayUserChoiceDetailsPayload(com.android.billingclient.api.UserChoiceDetails userChoiceDetails) {
        this.userChoiceDetails = userChoiceDetails;
    }

    com.android.billingclient.api.UserChoiceDetails getUserChoiceDetails() {
        return userChoiceDetails;
    }
}
