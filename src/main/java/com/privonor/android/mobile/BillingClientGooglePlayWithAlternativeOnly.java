/*
 * Adapts a Google Play client, set up for alternative billing only, to the library's client
 * interface. The constructor hands the Google client and shared arguments to
 * IBillingClientImplGooglePlay and keeps the alternative-only config; isFeatureSupported and both
 * launchBillingFlow overloads answer NOT_SUPPORTED whatever their input.
 */
package com.privonor.android.mobile;

import android.app.Activity;

final class BillingClientGooglePlayWithAlternativeOnly extends IBillingClientImplGooglePlay {
    /**
     * Alternative-only settings, the branch that gp.fold selected in
     * BillingClientGooglePlayFactory.
     */
    private final Config.Integration.GooglePlay.WithAlternativeOnly withAlternativeOnly;

    /**
     * BillingClientGooglePlayFactory calls this only once the Google client has connected and
     * passed both alternative-billing-only checks, so the client given here is already connected.
     */
    BillingClientGooglePlayWithAlternativeOnly(
            Config.Integration.GooglePlay.WithAlternativeOnly __withAlternativeOnly,
            GooglePlayBillingClient __googleBillingClient,
            BillingClientImplArgsBase<ConfigWithoutIntegration> __args,
            CachedTrigger __onException
    ) {
        super(__googleBillingClient, __args);

        this.withAlternativeOnly = __withAlternativeOnly;
    }

    /**
     * Gives the same NOT_SUPPORTED result for every feature string, including one not listed in
     * FeatureType, so callers cannot use it to tell features apart on this client.
     */
    @Override
    public BillingResult isFeatureSupported(String __feature) {
        return BillingResultHelper.NOT_SUPPORTED;
    }

    @Override
    public void startConnection(BillingClientStateListener __listener) {
    }

    @Override
    public void endConnection() {
    }

    @Override
    public void queryProductDetailsAsync(
            QueryProductDetailsParams __params,
            ProductDetailsResponseListener __ignored
    ) {
    }

    @Override
    public void queryPurchasesAsync(
            QueryPurchasesParams queryPurchasesParams,
            PurchasesResponseListener purchasesResponseListener
    ) {
    }

    @Override
    public void queryPurchaseHistoryAsync(
            QueryPurchaseHistoryParams params,
            PurchaseHistoryResponseListener purchasesResponseListener
    ) {
    }

    @Override
    public BillingResult launchBillingFlow(
            Activity activity,
            BillingFlowParams params
    ) {
        // TODO - Implement me (ALTERNATIVE_ONLY)
        return BillingResultHelper.NOT_SUPPORTED;
    }

    @Override
    public BillingResult launchBillingFlow(
            Activity activity,
            BillingFlowTokenParams params
    ) {
        // TODO - Implement me (ALTERNATIVE_ONLY)
        return BillingResultHelper.NOT_SUPPORTED;
    }

    @Override
    public void consumeAsync(
            ConsumeParams consumeParams,
            ConsumeResponseListener listener
    ) {
    }

    @Override
    public void acknowledgePurchase(
            AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener
    ) {
    }

    @Override
    public void getBillingConfigAsync(
            GetBillingConfigParams params,
            BillingConfigResponseListener listener
    ) {
    }

    @Override
    public void validateAsync(
        ValidateParams validateParams,
        ValidateResponseListener listener
    ) {
    }
}
