package com.privonor.android.mobile;

import android.content.Context;

/**
 * The arguments of a new client: the impl arguments plus the integration the config selects,
 * which {@link BillingClientFactory} dispatches on.
 */
final class BillingClientImplArgs extends BillingClientImplArgsBase<ConfigWithoutIntegration> {
    private final Config.Integration integration;

    BillingClientImplArgs(Config config,
                          Context context,
                          ThreadPool threadPool,
                          PurchasesUpdatedListener purchasesUpdatedListener) {
        super(config, context, threadPool, purchasesUpdatedListener);
        this.integration = config.getIntegration();
    }

    Config.Integration getIntegration() {
        return integration;
    }
}
