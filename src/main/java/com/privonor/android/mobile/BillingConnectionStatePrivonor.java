/*
 * Models the billing connection as state objects: four data-free singletons (Disconnected,
 * Connecting, Connected, Closed) and two authenticated states that carry data. Authenticated holds
 * the Connected state, the auth future, the event, purchase and store managers and a nullable
 * purchases-query future. AuthenticatedWithProducts wraps an Authenticated, adds a virtual-items
 * future and a map of product requests, and forwards every IAuthenticated getter to the wrapped
 * state. Fields are final, so the with methods return new instances with one future replaced, and
 * callers must keep the returned object. Among the concrete states shown, only Connecting returns
 * itself from asConnecting; the rest return empty.
 */
package com.privonor.android.mobile;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class BillingConnectionStatePrivonor {

    /**
     * Shared base for states past connection: Connected and IAuthenticated extend it, so one
     * instanceof check covers Connected, Authenticated and AuthenticatedWithProducts.
     */
    public static abstract class IConnected extends IBillingConnectionStatePrivonor {

    }

    /**
     * Common view over Authenticated and AuthenticatedWithProducts, so callers can read managers
     * and futures or swap a future without knowing which one they hold; each withXI override
     * returns the same concrete kind it is called on.
     */
    public static abstract class IAuthenticated extends IConnected {

        /**
         * Holder class, so the name list is built only when getStaticName first reads it: the two
         * subclass names are joined by ListUtils with a ", " separator and wrapped in square
         * brackets.
         */
        private static final class Internal {
            public static final List<String> ALL_NAMES = Stream
                    .of(Authenticated.getStaticName(), AuthenticatedWithProducts.getStaticName())
                    .collect(Collectors.toList());
            public static final String ALL_JOINED_NAMES = String.format("[%s]",
                    ListUtils.reduceToString(ALL_NAMES, ", "));
        }

        /**
         * Static methods are hidden, not overridden: Authenticated and AuthenticatedWithProducts
         * declare their own getStaticName, and the one that runs depends on the class named at the
         * call site.
         */
        public static String getStaticName() {
            return Internal.ALL_JOINED_NAMES;
        }

        abstract CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();

        abstract Optional<PrivonorEventManager> getEventManager();

        abstract PrivonorPurchaseManager getPurchaseManager();

        /**
         * Empty while no purchases query has been attached; Authenticated holds null until
         * withPurchasesQueryFuture supplies a future.
         */
        abstract public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture();

        abstract PrivonorStoreManager getStoreManager();

        /**
         * Returns a new state with only the auth future replaced and leaves the receiver
         * unchanged.
         */
        abstract IAuthenticated withAuthFutureI(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture);

        abstract public IAuthenticated withPurchasesQueryFutureI(
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture);
    }

    /**
     * The private constructor and holder keep a single instance, so two Disconnected references
     * are always the same object.
     */
    public static final class Disconnected extends IBillingConnectionStatePrivonor {

        /**
         * Initialization-on-demand holder: the JVM creates the instance once, when getInstance
         * first touches this class.
         */
        private static final class InstanceHolder {
            public static final Disconnected instance = new Disconnected();
        }

        private Disconnected() {

        }

        public static Disconnected getInstance() {

            return InstanceHolder.instance;
        }

        @Override
        public Optional<Connecting> asConnecting() {

            return Optional.empty();
        }

        @Override
        public String toString() {

            return Disconnected.class.getSimpleName();
        }

    }

    public static final class Connecting extends IBillingConnectionStatePrivonor {

        private static final class InstanceHolder {

            public static final String STATIC_NAME = "Connecting";

            public static final Connecting instance = new Connecting();
        }

        private Connecting() {

        }

        public static Connecting getInstance() {

            return InstanceHolder.instance;
        }

        public static String getStaticName() {

            return InstanceHolder.STATIC_NAME;
        }

        /**
         * Only this state returns a present Optional, so callers can test for Connecting without
         * an instanceof check.
         */
        @Override
        public Optional<Connecting> asConnecting() {

            return Optional.of(this);
        }

        @Override
        public String toString() {

            return getStaticName();
        }

    }

    /**
     * Connected but not yet authenticated; a single shared instance, which Authenticated keeps in
     * its connected field.
     */
    public static final class Connected extends IConnected {

        private static final class InstanceHolder {
            public static final Connected instance = new Connected();
        }

        private Connected() {

        }

        public static Connected getInstance() {

            return InstanceHolder.instance;
        }

        public static String getStaticName() {

            return Connected.class.getSimpleName();
        }

        @Override
        public Optional<Connecting> asConnecting() {

            return Optional.empty();
        }

        @Override
        public String toString() {

            return getStaticName();
        }

    }

    /**
     * Adds the product-loading stage on top of an Authenticated state; it owns no managers and
     * reads all of them through the wrapped authenticated.
     */
    public static final class AuthenticatedWithProducts extends IAuthenticated {

        public final Authenticated authenticated;
        final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture;
        /**
         * Keyed by request signature. withAuthenticated passes this same map instance into each
         * copy, so an entry added through one copy is visible through every copy.
         */
        final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests;

        AuthenticatedWithProducts(Authenticated authenticated,
                CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture) {

            // New product stages start with an empty map, sized for four entries before the first
            // resize.
            this(authenticated, fetchedVirtualItemsFuture,
                    new HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest>(4));
        }

        private AuthenticatedWithProducts(Authenticated authenticated,
                CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
                HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests) {

            this.authenticated = authenticated;
            this.fetchedVirtualItemsFuture = fetchedVirtualItemsFuture;
            this.productsRequests = productsRequests;
        }

        public static String getStaticName() {

            return AuthenticatedWithProducts.class.getSimpleName();
        }

        @Override
        public Optional<Connecting> asConnecting() {

            return Optional.empty();
        }

        @Override
        CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {

            return authenticated.authFuture;
        }

        @Override
        Optional<PrivonorEventManager> getEventManager() {

            return authenticated.getEventManager();
        }

        @Override
        PrivonorPurchaseManager getPurchaseManager() {

            return authenticated.getPurchaseManager();
        }

        @Override
        public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {

            return authenticated.getPurchasesQueryFuture();
        }

        @Override
        PrivonorStoreManager getStoreManager() {

            return authenticated.getStoreManager();
        }

        @Override
        public String toString() {

            return getStaticName();
        }

        @Override
        IAuthenticated withAuthFutureI(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {

            // Replaces the future inside the wrapped Authenticated and then rewraps it, keeping
            // the products future and the shared request map.
            return withAuthenticated(authenticated.withAuthFuture(authFuture));
        }

        public AuthenticatedWithProducts withAuthenticated(Authenticated authenticated) {

            return new AuthenticatedWithProducts(authenticated, fetchedVirtualItemsFuture, productsRequests);
        }

        @Override
        public IAuthenticated withPurchasesQueryFutureI(
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture) {

            // Same pattern as withAuthFutureI: the wrapped Authenticated gets the new query
            // future, and the products data carries over.
            return withAuthenticated(authenticated.withPurchasesQueryFuture(purchasesQueryFuture));
        }

    }

    /**
     * The authenticated state that holds the managers; AuthenticatedWithProducts reads them
     * through its authenticated field.
     */
    public static final class Authenticated extends IAuthenticated {

        public final Connected connected;
        final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;
        /**
         * May be null; outside code sees it only through getEventManager, which wraps it in an
         * Optional.
         */
        private final PrivonorEventManager eventManager;
        private final PrivonorPurchaseManager purchaseManager;
        private final PrivonorStoreManager storeManager;
        /**
         * Public and possibly null, so direct readers must check it; getPurchasesQueryFuture
         * offers the same value as an Optional.
         */
        public final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture;

        Authenticated(Connected connected, CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                PrivonorEventManager eventManager, PrivonorPurchaseManager purchaseManager, PrivonorStoreManager storeManager) {

            // A new authenticated state starts with no purchases query attached.
            this(connected, authFuture, eventManager, purchaseManager, storeManager, null);
        }

        private Authenticated(Connected connected, CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                PrivonorEventManager eventManager, PrivonorPurchaseManager purchaseManager, PrivonorStoreManager storeManager,
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture) {

            this.connected = connected;
            this.authFuture = authFuture;
            this.eventManager = eventManager;
            this.purchaseManager = purchaseManager;
            this.storeManager = storeManager;
            this.purchasesQueryFuture = purchasesQueryFuture;
        }

        public static String getStaticName() {

            return Authenticated.class.getSimpleName();
        }

        @Override
        public Optional<Connecting> asConnecting() {

            return Optional.empty();
        }

        @Override
        CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {

            return authFuture;
        }

        @Override
        Optional<PrivonorEventManager> getEventManager() {

            return Optional.ofNullable(eventManager);
        }

        @Override
        PrivonorPurchaseManager getPurchaseManager() {

            return purchaseManager;
        }

        @Override
        public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {

            return Optional.ofNullable(purchasesQueryFuture);
        }

        @Override
        PrivonorStoreManager getStoreManager() {

            return storeManager;
        }

        @Override
        public String toString() {

            return getStaticName();
        }

        /**
         * Copies every field except authFuture, so an attached purchases query survives the swap.
         */
        Authenticated withAuthFuture(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {

            return new Authenticated(connected, authFuture, eventManager, purchaseManager, storeManager,
                    purchasesQueryFuture);
        }

        @Override
        IAuthenticated withAuthFutureI(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {

            return withAuthFuture(authFuture);
        }

        /**
         * Copies every field except purchasesQueryFuture; passing null detaches the query again.
         */
        public Authenticated withPurchasesQueryFuture(
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture) {

            return new Authenticated(connected, authFuture, eventManager, purchaseManager, storeManager,
                    purchasesQueryFuture);
        }

        @Override
        public IAuthenticated withPurchasesQueryFutureI(
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture) {

            return withPurchasesQueryFuture(purchasesQueryFuture);
        }
    }

    public static final class Closed extends IBillingConnectionStatePrivonor {

        private static final class InstanceHolder {
            public static final Closed instance = new Closed();
        }

        private Closed() {

        }

        public static Closed getInstance() {

            return InstanceHolder.instance;
        }

        @Override
        public Optional<Connecting> asConnecting() {

            return Optional.empty();
        }

        @Override
        public String toString() {

            return Closed.class.getSimpleName();
        }

    }
}
