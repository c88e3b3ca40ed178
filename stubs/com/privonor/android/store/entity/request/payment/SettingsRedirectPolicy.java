/*
 * Stand-in for the maker's store module: when and how the payment page redirects back to the app,
 * sent with a create-order request. The stand-in store reads none of it, so nothing is kept.
 */
package com.privonor.android.store.entity.request.payment;

public final class SettingsRedirectPolicy {

    public SettingsRedirectPolicy(String redirectConditions, int delay, String statusForManualRedirection,
                                  String redirectButtonCaption) {
    }
}
