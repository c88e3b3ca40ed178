/*
 * Stand-in for the maker's payments module: the payment page domain override per PayStation
 * version, handed to XPayments.setCustomDomainConfig. The stand-in page loads no address, so the
 * override is not kept.
 */
package com.privonor.android.payments;

public final class CustomDomainConfig {

    private CustomDomainConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setDomainConfig(XPayments.PayStationVersion version, PayStationDomainConfig config) {
            return this;
        }

        public CustomDomainConfig build() {
            return new CustomDomainConfig();
        }
    }
}
