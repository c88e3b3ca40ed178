/*
 * Stand-in for the maker's store module: the payment options of a create-order request.
 */
package com.privonor.android.store.entity.request.payment;

public final class PaymentOptions {
    private final String currency;
    private final String language;
    private final String country;
    private final boolean sandbox;
    private final PaymentProjectSettings settings;
    private final CustomParameters customParameters;
    private final TrackingId trackingId;
    private final InstallSource installSource;

    public PaymentOptions(String currency, String language, String country, boolean sandbox,
                          PaymentProjectSettings settings, CustomParameters customParameters,
                          TrackingId trackingId, InstallSource installSource) {
        this.currency = currency;
        this.language = language;
        this.country = country;
        this.sandbox = sandbox;
        this.settings = settings;
        this.customParameters = customParameters;
        this.trackingId = trackingId;
        this.installSource = installSource;
    }

    public boolean isSandbox() {
        return sandbox;
    }
}
