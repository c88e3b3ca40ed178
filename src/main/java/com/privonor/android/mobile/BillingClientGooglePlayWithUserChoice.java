/*
 * Adapts a Google Play client, set up for user-choice billing, to the library's client interface.
 * The constructor hands the Google client and shared arguments to IBillingClientImplGooglePlay,
 * keeps the user-choice config, and registers a callback on the purchases-update sink that the
 * factory's Google purchases listener submits to; isFeatureSupported and both launchBillingFlow
 * overloads answer NOT_SUPPORTED whatever their input.
 */
package com.privonor.android.mobile;

import android.app.Activity;

final class BillingClientGooglePlayWithUserChoice extends IBillingClientImplGooglePlay {
    /**
     * User-choice settings, the branch that gp.fold selected in BillingClientGooglePlayFactory.
     */
    private final Config.Integration.GooglePlay.WithUserChoice withUserChoice;

    /**
     * BillingClientGooglePlayFactory calls this once the Google client has connected; the two
     * sinks are the very ones its Google purchases and user-choice listeners submit payloads to.
     */
    BillingClientGooglePlayWithUserChoice(
            Config.Integration.GooglePlay.WithUserChoice __withUserChoice,
            GooglePlayBillingClient __googleBillingClient,
            BillingClientImplArgsBase<ConfigWithoutIntegration> __args,
            CachedTrigger __onException,
            CachedSinkWithPayload<GooglePlayPurchasesUpdatePayload> __purchasesUpdateSink,
            CachedSinkWithPayload<GooglePlayUserChoiceDetailsPayload> __userChoiceDetailsSink
    ) {
        super(__googleBillingClient, __args);
        this.withUserChoice = __withUserChoice;

        __purchasesUpdateSink.setCallback(payload -> {
            // TODO - Implement me (USER_CHOICE)
        });
    }

    /**
     * Gives the same NOT_SUPPORTED result for every feature string, including one not listed in
     * FeatureType.
     */
    @Override
    public BillingResult isFeatureSupported(@BillingClient.FeatureType String __feature) {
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
        // TODO - Implement me (USER_CHOICE)
        return BillingResultHelper.NOT_SUPPORTED;
    }

    @Override
    public BillingResult launchBillingFlow(
            Activity activity,
            BillingFlowTokenParams params
    ) {
        // TODO - Implement me (USER_CHOICE)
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
