package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Billing client. Create an instance using a {@link BillingClient.Builder}.
 */
public class BillingClient {

    /** Constants that indicate the state of connectivity to the billing service. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ConnectionState {
        /** There is no active connection to the billing service. */
        int DISCONNECTED = 0;
        /** A connection to the billing service is in progress. */
        int CONNECTING = 1;
        /** An active connection to the billing service exists. */
        int CONNECTED = 2;
        /** The connection to the billing service is closed. */
        int CLOSED = 3;
    }

    /** Feature types that can be checked with {@link #isFeatureSupported(String)}. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FeatureType {
        /** Feature for product details. */
        String PRODUCT_DETAILS = "fff";
        /** Feature for subscriptions. */
        String SUBSCRIPTIONS = "subscriptions";
        /** Feature for subscription updates. */
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        /** Feature for in-app messaging. */
        String IN_APP_MESSAGING = "bbb";
        /** Feature for price change confirmation. */
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        /** Feature for querying the billing config. */
        String BILLING_CONFIG = "ggg";
        /** Feature for alternative billing only. */
        String ALTERNATIVE_BILLING_ONLY = "jjj";
    }

    /** Constants that indicate the product type. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE_USE)
    public @interface ProductType {
        /** An in-app product type. */
        String INAPP = "inapp";
        /** A subscription product type. */
        String SUBS = "subs";
        /** A subscription product type with play pass benefits. */
        String PLAY_PASS_SUBS = "play_pass_subs";
    }

    /**
     * Upper bound on how long build() blocks waiting for buildAsync. 30 seconds becomes 30 * 1000
     * = 30000 milliseconds before the cast to long.
     */
    private static final float ASYNC_BUILD_TIMEOUT_IN_SECS = 30f;
    /**
     * The Builder starts with both flags set to these values. buildAsync rejects the build if
     * either flag is false.
     */
    private static final boolean DEFAULT_EXTERNAL_PURCHASING_ENABLED = true;
    private static final boolean DEFAULT_PENDING_PURCHASES_ENABLED = true;

    /**
     * Every public operation delegates to this. It is set once, in the private constructor.
     */
    private final IBillingClientImpl impl;

    /** Builds an instance of {@link BillingClient}. */
    public static final class Builder {
        private Config config;

        private PurchasesUpdatedListener listener;

        private boolean pendingPurchasesEnabled = DEFAULT_PENDING_PURCHASES_ENABLED;
        private boolean externalPurchasingEnabled = DEFAULT_EXTERNAL_PURCHASING_ENABLED;

        private final Context context;

        /**
         * Private, so builders come only from newBuilder. A null context is accepted here and
         * reported later by buildAsync as DEVELOPER_ERROR instead of throwing.
         */
        private Builder(Context context) {
            this.context = context;
        }

        /** Enables pending purchases. */
        Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        /** Enables external purchasing. */
        Builder enableExternalPurchasing() {
            externalPurchasingEnabled = true;
            return this;
        }

        /**
         * Specifies the listener that will receive notifications of purchase updates.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Sets up the library configuration parameters.
         */
        public Builder setConfig(Config config) {
            this.config = config;
            return this;
        }

        /**
         * Builds a {@link BillingClient} instance.
         */
        @SuppressWarnings("FutureReturnValueIgnored")
        public BillingClient build() throws IllegalArgumentException {
            // Turns the callback-based buildAsync into a blocking call. Left carries the failure
            // result and right carries the created client.
            final CompletableFuture<Either<BillingResult, BillingClient>> future = new CompletableFuture<>();

            buildAsync(new IBillingClientCreateListener() {
                @Override
                public void onBillingClientCreateFailed(BillingResult result) {
                    FutureUtils.completeAsLeft(future, result);
                }

                @Override
                public void onBillingClientCreated(BillingClient client) {
                    FutureUtils.completeAsRight(future, client);
                }
            });

            // Every failure path, including validation failures, timeout and interruption, ends as
            // an IllegalArgumentException.
            try {
                Either<BillingResult, BillingClient> result = future.get(
                        (long) (ASYNC_BUILD_TIMEOUT_IN_SECS * 1000),
                        TimeUnit.MILLISECONDS
                );

                // A validation or creation failure is rethrown with its debug message, for example
                // "A valid configuration is required."
                if (result.isLeft()) {
                    throw new IllegalArgumentException(result.getLeft().getDebugMessage());
                }
                return result.getRight();
            } catch (TimeoutException e) {
                // The asynchronous creation is not cancelled. A result arriving later completes a
                // future that nobody reads.
                throw new IllegalArgumentException("Billing client creation has been going on for too long.");
            } catch (ExecutionException | InterruptedException e) {
                // The cause is logged here because the thrown exception carries only a fixed
                // message.
                Logger.errorD("An exception has occurred, while building a billing client", e);
                throw new IllegalArgumentException("Billing client creation has encountered an internal unrecoverable error.");
            }
        }

        /**
         * Builds a {@link BillingClient} instance asynchronously and notifies the caller whether the client
         * has been created successfully.
         * See {@link #build()}.
         */
        public void buildAsync(
                IBillingClientCreateListener listener
        ) {
            // Checks run in this order and stop at the first failure. The listener then gets
            // exactly one failure callback on the caller's thread, and nothing is initialised.
            if (this.context == null) {
                listener.onBillingClientCreateFailed(BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "A valid Context is required."
                ));
                return;
            }

            if (!pendingPurchasesEnabled) {
                listener.onBillingClientCreateFailed(BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "Pending purchases for one-time products must be enabled."
                ));
                return;
            }

            if (!externalPurchasingEnabled) {
                listener.onBillingClientCreateFailed(BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "External purchasing must be enabled using `Builder.enableExternalPurchasing()`."
                ));
                return;
            }

            if (this.listener == null) {
                listener.onBillingClientCreateFailed(BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "A valid listener for purchase updates is required."
                ));
                return;
            }

            if (this.config == null) {
                listener.onBillingClientCreateFailed(BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "A valid configuration is required."
                ));
                return;
            }

            // Side effects start only after every check has passed: the process mark, the logger
            // level, and the persisted redirect setting.
            PaymentFlowRegistry.markProcessAlive();
            Logger.init(config.getCommon().getLogLevel());
            PaymentRedirectPreferences.persist(
                    this.context,
                    this.config.getPayments().isRedirectAppRelaunchEnabled()
            );
            Logger.debug(config.toString());

            // Each build gets a fresh pool. Its executor is passed for the completion handling of
            // the factory future.
            final ThreadPool threadPool = new ThreadPool();
            // A left factory result goes to onBillingClientCreateFailed. A right result is wrapped
            // in a new BillingClient before being handed over.
            FutureUtils.ifCompleted(
                    BillingClientFactory.create(new BillingClientImplArgs(
                            this.config,
                            this.context,
                            threadPool,
                            this.listener
                    )),
                    either -> either.voidFold(
                            listener::onBillingClientCreateFailed,
                            impl -> listener.onBillingClientCreated(new BillingClient(impl))
                    ),
                    threadPool.getExecutorService()
            );
        }

    }

    /** Response codes of billing operations. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BillingResponseCode {
        /** The operation succeeded. */
        int OK = 0;
        /** The user canceled the operation. */
        int USER_CANCELED = 1;
        /** The service is unavailable. */
        int SERVICE_UNAVAILABLE = 2;
        /** The requested feature is not supported. */
        int FEATURE_NOT_SUPPORTED = -2;
        /** An error occurred. See the debug message for details. */
        int ERROR = 6;
        /** The requested item is unavailable. */
        int ITEM_UNAVAILABLE = 4;
        /** The item is already owned. */
        int ITEM_ALREADY_OWNED = 7;
        /** The item is not owned. */
        int ITEM_NOT_OWNED = 8;
        /** Billing is unavailable. */
        int BILLING_UNAVAILABLE = 3;
        /** A network error occurred. */
        int NETWORK_ERROR = 12;
        /** Service is disconnected. */
        int SERVICE_DISCONNECTED = -1;
        /** The API was used incorrectly. */
        int DEVELOPER_ERROR = 5;
    }

    /**
     * The context is not checked here. A null one makes buildAsync fail with DEVELOPER_ERROR.
     */
    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    void acknowledgePurchase(
            AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener
    ) {
        impl.acknowledgePurchase(params, listener);
    }

    /** Consumes a purchase asynchronously. */
    public void consumeAsync(
            ConsumeParams consumeParams,
            ConsumeResponseListener listener
    ) {
        impl.consumeAsync(consumeParams, listener);
    }

    /** Disconnects from the billing service. */
    public void endConnection() {
        impl.endConnection();
    }

    /** Requests the current authentication token. */
    public void getAuthenticationToken(IAuthenticationTokenCallback callback) {
        impl.getAuthenticationToken(callback);
    }

    /**
     * Queries the billing config asynchronously. See {@link FeatureType#BILLING_CONFIG}.
     */
    void getBillingConfigAsync(
            GetBillingConfigParams params, BillingConfigResponseListener listener
    ) {
        impl.getBillingConfigAsync(params, listener);
    }

    /** Returns the current {@link ConnectionState} of the {@link BillingClient}. */
    @ConnectionState
    public int getConnectionState() {
        IBillingConnectionState state = impl.getBillingConnectionState();
        // States are tested in this order. A state that reports none of disconnected, connecting
        // or connected maps to CLOSED.
        return state.isDisconnected()
                ? ConnectionState.DISCONNECTED
                : state.isConnecting() ? ConnectionState.CONNECTING
                : state.isConnected() ? ConnectionState.CONNECTED
                : ConnectionState.CLOSED;
    }

    /**
     * Checks support for the specified feature. See the constants in {@link FeatureType} for the
     * list of defined feature type strings.
     *
     * @param feature The target feature. It can be one of the following values:
     *
     *     <ul>
     *       <li>{@link FeatureType#PRODUCT_DETAILS}
     *       <li>{@link FeatureType#SUBSCRIPTIONS}
     *       <li>{@link FeatureType#SUBSCRIPTIONS_UPDATE}
     *       <li>{@link FeatureType#IN_APP_MESSAGING}
     *       <li>{@link FeatureType#PRICE_CHANGE_CONFIRMATION}
     *       <li>{@link FeatureType#BILLING_CONFIG}
     *       <li>{@link FeatureType#ALTERNATIVE_BILLING_ONLY}
     *     </ul>
     */
    public BillingResult isFeatureSupported(@FeatureType String feature) {
        return impl.isFeatureSupported(feature);
    }

    /**
     * Returns <code>true</code> if this {@link BillingClient BillingClient} instance is ready, <code>
     * false</code> otherwise.
     */
    public boolean isReady() {
        // Only CONNECTED counts as ready, so a client that is still CONNECTING returns false.
        @ConnectionState int connectionState = getConnectionState();
        return connectionState == ConnectionState.CONNECTED;
    }

    /**
     * Starts a billing flow.
     */
    public BillingResult launchBillingFlow(
            Activity activity, BillingFlowParams params
    ) {
        return impl.launchBillingFlow(activity, params);
    }

    public BillingResult launchBillingFlow(
            Activity activity, BillingFlowTokenParams params
    ) {
        return impl.launchBillingFlow(activity, params);
    }

    /**
     * Builds token params from the two strings. Any exception from building or launching is
     * returned as an error result, not thrown, and its message includes the token.
     */
    public BillingResult launchBillingFlow(
            Activity activity,
            String paymentToken,
            String developerPayload
    ) {
        try {
            BillingFlowTokenParams params = BillingFlowTokenParams.newBuilder()
                    .setPaymentToken(paymentToken)
                    .setDeveloperPayload(developerPayload)
                    .build();
            return impl.launchBillingFlow(activity, params);
        } catch (Exception e) {
            return Error.of(e, "Failed to launch a token based billing flow (token=%s)", paymentToken)
                    .toBillingResult();
        }
    }

    /** Queries product details asynchronously. */
    public void queryProductDetailsAsync(
            QueryProductDetailsParams params,
            ProductDetailsResponseListener listener
    ) {
        impl.queryProductDetailsAsync(params, listener);
    }

    /**
     * Queries the purchase history asynchronously.
     *
     * @param params query parameters
     * @param listener listener that receives the result
     */
    void queryPurchaseHistoryAsync(
            QueryPurchaseHistoryParams params,
            PurchaseHistoryResponseListener listener
    ) {
        impl.queryPurchaseHistoryAsync(params, listener);
    }

    /**
     * Fetches purchases asynchronously.
     *
     * @param queryPurchasesParams query parameters
     * @param listener listener that receives the result
     */
    public void queryPurchasesAsync(
            QueryPurchasesParams queryPurchasesParams,
            PurchasesResponseListener listener
    ) {
        impl.queryPurchasesAsync(queryPurchasesParams, listener);
    }

    /**
     * Starts up the BillingClient setup process asynchronously. You will be notified through the {@link
     * BillingClientStateListener} listener when the setup process is complete.
     */
    public void startConnection(final BillingClientStateListener listener) {
        impl.startConnection(listener);
    }

    /**
     * Validates a purchase asynchronously.
     */
    public void validateAsync(
        ValidateParams validateParams,
        ValidateResponseListener listener
    ) {
        impl.validateAsync(validateParams, listener);
    }

    /**
     * Private. Instances are created only in buildAsync, after the factory has produced an impl.
     */
    private BillingClient(IBillingClientImpl impl) {
        this.impl = impl;
    }
}
