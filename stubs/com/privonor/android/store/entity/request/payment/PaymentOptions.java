/*
 * Stand-in for the maker's store module: the payment options of a create-order request. The
 * stand-in store reads only the sandbox flag, so only that is kept.
 */
package com.privonor.android.store.entity.request.payment;

public final class PaymentOptions {
    private final boolean sandbox;

    public PaymentOptions(String currency, String language, String country, boolean sandbox,
                          PaymentProjectSettings settings, CustomParameters customParameters,
                          TrackingId trackingId, InstallSource installSource) {
        this.sandbox = sandbox;
    }

    public boolean isSandbox() {
        return sandbox;
    }
}
