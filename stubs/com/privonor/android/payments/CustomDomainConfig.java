/*
 * Stand-in for the maker's payments module: the payment page domain override per PayStation
 * version, handed to XPayments.setCustomDomainConfig.
 */
package com.privonor.android.payments;

import java.util.EnumMap;
import java.util.Map;

public final class CustomDomainConfig {
    private final Map<XPayments.PayStationVersion, PayStationDomainConfig> domainConfigs;

    private CustomDomainConfig(Map<XPayments.PayStationVersion, PayStationDomainConfig> domainConfigs) {
        this.domainConfigs = domainConfigs;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<XPayments.PayStationVersion, PayStationDomainConfig> domainConfigs =
                new EnumMap<>(XPayments.PayStationVersion.class);

        private Builder() {
        }

        public Builder setDomainConfig(XPayments.PayStationVersion version, PayStationDomainConfig config) {
            domainConfigs.put(version, config);
            return this;
        }

        public CustomDomainConfig build() {
            return new CustomDomainConfig(new EnumMap<>(domainConfigs));
        }
    }
}
