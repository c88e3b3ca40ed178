/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, 6.x shape): the billing config: the user's Play country.
 * The real library only works against Play services and the Play Store's billing service,
 * which this machine lacks. The stand-in client connects, answers the billing config with the
 * device locale's country and holds no purchases.
 */
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
