/*
 * Stand-in for the maker's payments module: the production and sandbox domains of the payment
 * page. The stand-in page loads no address, so the domains are not kept.
 */
package com.privonor.android.payments;

public final class PayStationDomainConfig {

    private PayStationDomainConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setProductionDomain(String domain) {
            return this;
        }

        public Builder setSandboxDomain(String domain) {
            return this;
        }

        public PayStationDomainConfig build() {
            return new PayStationDomainConfig();
        }
    }
}
