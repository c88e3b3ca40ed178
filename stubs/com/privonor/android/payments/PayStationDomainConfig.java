/*
 * Stand-in for the maker's payments module: the production and sandbox domains of the payment
 * page; a null domain keeps the default one.
 */
package com.privonor.android.payments;

public final class PayStationDomainConfig {
    private final String productionDomain;
    private final String sandboxDomain;

    private PayStationDomainConfig(String productionDomain, String sandboxDomain) {
        this.productionDomain = productionDomain;
        this.sandboxDomain = sandboxDomain;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productionDomain;
        private String sandboxDomain;

        private Builder() {
        }

        public Builder setProductionDomain(String domain) {
            this.productionDomain = domain;
            return this;
        }

        public Builder setSandboxDomain(String domain) {
            this.sandboxDomain = domain;
            return this;
        }

        public PayStationDomainConfig build() {
            return new PayStationDomainConfig(productionDomain, sandboxDomain);
        }
    }
}
