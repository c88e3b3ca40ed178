/*
 * Abstract base for billing client implementations. The constructor captures the configuration,
 * context and purchases-updated listener from its arguments, and subclasses read them through
 * protected getters. Each subclass must supply the declared operations, from connecting and ending
 * the connection to launching billing flows, querying products, purchases and billing config,
 * acknowledging, consuming and validating.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

abstract class IBillingClientImpl {

    @NonNull
    private final ConfigWithoutIntegration config;

    @NonNull
    private final Context context;

    @NonNull
    private final PurchasesUpdatedListener listener;

    protected IBillingClientImpl(@NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> arguments) {
        this.config = arguments.getConfig();
        this.context = arguments.getContext();
        this.listener = arguments.getPurchasesUpdatedListener();
    }

    @NonNull
    protected ConfigWithoutIntegration getConfig() {
        return config;
    }

    @NonNull
    protected Context getContext() {
        return context;
    }

    @NonNull
    protected PurchasesUpdatedListener getListener() {
        return listener;
    }

    /**
     * Protected, so only subclasses and classes in this package can reach the connection state.
     */
    protected abstract IBillingConnectionState getBillingConnectionState();

    public abstract void startConnection(@NonNull BillingClientStateListener billingClientStateListener);

    public abstract void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback);

    /**
     * Lets subclasses post work through MainThreadScheduler without calling it directly; it is not
     * final, so a subclass may override it.
     */
    protected void scheduleOnMainThread(Runnable runnable) {
        MainThreadScheduler.schedule(runnable);
    }

    public abstract void endConnection();

    @NonNull
    public abstract BillingResult isFeatureSupported(@NonNull @BillingClient.FeatureType String feature);

    /**
     * The two overloads take either BillingFlowParams or BillingFlowTokenParams, and both return a
     * BillingResult directly instead of through a listener.
     */
    @NonNull
    public abstract BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params);

    @NonNull
    public abstract BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowTokenParams params);

    public abstract void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params, @NonNull PurchaseHistoryResponseListener listener);

    public abstract void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener);

    public abstract void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener);

    public abstract void getBillingConfigAsync(@NonNull GetBillingConfigParams params, @NonNull BillingConfigResponseListener listener);

    public abstract void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener);

    public abstract void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener);

}
