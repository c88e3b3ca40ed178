package com.privonor.android.mobile;

import java.util.List;
import java.util.function.Consumer;

/**
 * Contains overriding retry profiles for various operations in the library.
 * New instances are derived from the {@link RetryPolicies#getDefault() default} instance, which has no overrides.
 * Each of the overrides can be removed by explicitly setting it to a null.
 */
@SuppressWarnings("WeakerAccess")
public final class RetryPolicies {

    /**
     * Each field is an optional override, and null means no override for that operation. The
     * fields are final, so an instance never changes after it is built.
     */
    private final RetryProfile defaultRetryProfileOverride;
    private final RetryProfile pendingOrderStatusQueryRetryProfileOverride;
    private final RetryProfile createOrderRetryProfileOverride;
    private final RetryProfile authenticateRetryProfileOverride;
    private final RetryProfile queryProductsRetryProfileOverride;
    private final RetryProfile queryPurchasesRetryProfileOverride;
    private final RetryProfile consumePurchasesRetryProfileOverride;

    private RetryPolicies(
            RetryProfile defaultRetryProfileOverride,
            RetryProfile pendingOrderStatusQueryRetryProfileOverride,
            RetryProfile createOrderRetryProfileOverride,
            RetryProfile authenticateRetryProfileOverride,
            RetryProfile queryProductsRetryProfileOverride,
            RetryProfile queryPurchasesRetryProfileOverride,
            RetryProfile consumePurchasesRetryProfileOverride
    ) {
        // The constructor is private, so instances come only from the default holder and from
        // ProxyState.toRetryPolicies.
        this.defaultRetryProfileOverride = defaultRetryProfileOverride;
        this.pendingOrderStatusQueryRetryProfileOverride = pendingOrderStatusQueryRetryProfileOverride;
        this.createOrderRetryProfileOverride = createOrderRetryProfileOverride;
        this.authenticateRetryProfileOverride = authenticateRetryProfileOverride;
        this.queryProductsRetryProfileOverride = queryProductsRetryProfileOverride;
        this.queryPurchasesRetryProfileOverride = queryPurchasesRetryProfileOverride;
        this.consumePurchasesRetryProfileOverride = consumePurchasesRetryProfileOverride;
    }

    /**
     * @return default instance with no overrides
     */
    public static RetryPolicies getDefault() {
        // The holder class is initialised by the JVM on the first call, which is thread-safe
        // without locking. Every call returns the same instance.
        return RetryPoliciesDefaultInstanceHolder.INSTANCE;
    }

    /**
     * @return override profile for the authenticate operation
     */
    public RetryProfile getAuthenticateRetryProfileOverride() {
        return authenticateRetryProfileOverride;
    }

    /**
     * @return override profile for the consumePurchases operation
     */
    public RetryProfile getConsumePurchasesRetryProfileOverride() {
        return consumePurchasesRetryProfileOverride;
    }

    /**
     * @return override profile for the createOrder operation
     */
    public RetryProfile getCreateOrderRetryProfileOverride() {
        return createOrderRetryProfileOverride;
    }

    /**
     * @return override profile for all operations
     */
    public RetryProfile getDefaultRetryProfileOverride() {
        return defaultRetryProfileOverride;
    }

    /**
     * @return override profile for the pending order status query operation
     */
    public RetryProfile getPendingOrderStatusQueryRetryProfileOverride() {
        return pendingOrderStatusQueryRetryProfileOverride;
    }

    /**
     * @return override profile for the queryProducts operation
     */
    public RetryProfile getQueryProductsRetryProfileOverride() {
        return queryProductsRetryProfileOverride;
    }

    /**
     * @return override profile for the queryPurchases operation
     */
    public RetryProfile getQueryPurchasesRetryProfileOverride() {
        return queryPurchasesRetryProfileOverride;
    }

    /**
     * @return a string representation of the instance
     */
    @Override
    public String toString() {
        // Null overrides print as "n/a". Entries follow the field order so the output can be read
        // against the constructor.
        return ListUtils.reduceToString(
                List.of(
                        "DefaultRetryProfileOverride: " + (defaultRetryProfileOverride == null ? "n/a" : defaultRetryProfileOverride),
                        "PendingOrderStatusQueryRetryProfileOverride: " + (pendingOrderStatusQueryRetryProfileOverride == null ? "n/a" : pendingOrderStatusQueryRetryProfileOverride),
                        "CreateOrderRetryProfileOverride: " + (createOrderRetryProfileOverride == null ? "n/a" : createOrderRetryProfileOverride),
                        "AuthenticateRetryProfileOverride: " + (authenticateRetryProfileOverride == null ? "n/a" : authenticateRetryProfileOverride),
                        "QueryProductsRetryProfileOverride: " + (queryProductsRetryProfileOverride == null ? "n/a" : queryProductsRetryProfileOverride),
                        "QueryPurchasesRetryProfileOverride: " + (queryPurchasesRetryProfileOverride == null ? "n/a" : queryPurchasesRetryProfileOverride),
                        "ConsumePurchasesRetryProfileOverride: " + (consumePurchasesRetryProfileOverride == null ? "n/a" : consumePurchasesRetryProfileOverride)
                )
        );
    }

    /**
     * @param retryProfile the override profile to use for the authenticate operation
     * @return updated instance
     */
    public RetryPolicies withAuthenticateRetryProfileOverride(RetryProfile retryProfile) {
        // This returns a new instance with only this override replaced, and the receiver is left
        // untouched. Passing null removes the override.
        return copyWith(proxyState -> proxyState.authenticateRetryProfileOverride = retryProfile);
    }

    /**
     * @param retryProfile the override profile to use for the consumePurchases operation
     * @return updated instance
     */
    public RetryPolicies withConsumePurchasesRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(proxyState -> proxyState.consumePurchasesRetryProfileOverride = retryProfile);
    }

    /**
     * @param retryProfile the override profile to use for the createOrder operation
     * @return updated instance
     */
    public RetryPolicies withCreateOrderRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(proxyState -> proxyState.createOrderRetryProfileOverride = retryProfile);
    }

    /**
     * @param retryProfile the override profile to use for all operations
     * @return updated instance
     */
    public RetryPolicies withDefaultRetryProfileOverride(RetryProfile retryProfile) {
        // This sets the catch-all override only. Per-operation overrides already set on this
        // instance are carried over unchanged.
        return copyWith(proxyState -> proxyState.defaultRetryProfileOverride = retryProfile);
    }

    /**
     * @param retryProfile the override profile to use for the pending order status query operation
     * @return updated instance
     */
    public RetryPolicies withPendingOrderStatusQueryRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(proxyState -> proxyState.pendingOrderStatusQueryRetryProfileOverride = retryProfile);
    }

    /**
     * @param retryProfile the override profile to use for the queryProducts operation
     * @return updated instance
     */
    public RetryPolicies withQueryProductsRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(proxyState -> proxyState.queryProductsRetryProfileOverride = retryProfile);
    }

    /**
     * @param retryProfile the override profile to use for the queryPurchases operation
     * @return updated instance
     */
    public RetryPolicies withQueryPurchasesRetryProfileOverride(RetryProfile retryProfile) {
        return copyWith(proxyState -> proxyState.queryPurchasesRetryProfileOverride = retryProfile);
    }

    /**
     * This is a mutable copy of all seven overrides. It exists so one lambda in copyWith can
     * reassign a single field before a new immutable instance is built.
     */
    private static final class ProxyState {
        public RetryProfile defaultRetryProfileOverride;
        public RetryProfile pendingOrderStatusQueryRetryProfileOverride;
        public RetryProfile createOrderRetryProfileOverride;
        public RetryProfile authenticateRetryProfileOverride;
        public RetryProfile queryProductsRetryProfileOverride;
        public RetryProfile queryPurchasesRetryProfileOverride;
        public RetryProfile consumePurchasesRetryProfileOverride;

        /**
         * Every field must be copied here. A field added to RetryPolicies but not copied would be
         * reset to null by every with* call.
         */
        public ProxyState(RetryPolicies retryPolicies) {
            defaultRetryProfileOverride = retryPolicies.defaultRetryProfileOverride;
            pendingOrderStatusQueryRetryProfileOverride = retryPolicies.pendingOrderStatusQueryRetryProfileOverride;
            createOrderRetryProfileOverride = retryPolicies.createOrderRetryProfileOverride;
            authenticateRetryProfileOverride = retryPolicies.authenticateRetryProfileOverride;
            queryProductsRetryProfileOverride = retryPolicies.queryProductsRetryProfileOverride;
            queryPurchasesRetryProfileOverride = retryPolicies.queryPurchasesRetryProfileOverride;
            consumePurchasesRetryProfileOverride = retryPolicies.consumePurchasesRetryProfileOverride;
        }

        public RetryPolicies toRetryPolicies() {
            // Arguments must follow the constructor's parameter order. All seven have the same
            // type, so a swap still compiles and silently misassigns overrides.
            return new RetryPolicies(
                    defaultRetryProfileOverride,
                    pendingOrderStatusQueryRetryProfileOverride,
                    createOrderRetryProfileOverride,
                    authenticateRetryProfileOverride,
                    queryProductsRetryProfileOverride,
                    queryPurchasesRetryProfileOverride,
                    consumePurchasesRetryProfileOverride
            );
        }
    }

    /**
     * The steps are to copy the current state, apply exactly one mutation, and build a fresh
     * instance. Because "this" is never modified, shared instances such as the default can be
     * reused freely.
     */
    private RetryPolicies copyWith(Consumer<ProxyState> mutator) {
        ProxyState proxyState = new ProxyState(this);
        mutator.accept(proxyState);
        return proxyState.toRetryPolicies();
    }

    /**
     * All seven overrides are null, so this instance overrides nothing. Chained with* calls start
     * from it.
     */
    private static final class RetryPoliciesDefaultInstanceHolder {
        public static final RetryPolicies INSTANCE = new RetryPolicies(
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }
}
