/*
 * Locates Google Play Billing library classes by reflection at run time and drives a billing
 * client through them without compiling against the library. create resolves three core classes
 * plus any classes a FeatureLevel needs, and returns an Either holding an Error or a reflector
 * that carries those classes. connect then builds a client through the library's builder methods
 * and completes a future from proxied listener callbacks. findClass and getClassLoader are static
 * and share one cached class loader, which BillingResult.parse also uses to read the results the
 * library passes back.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Instances come only from create, because the constructor is private, so each one holds classes
 * that were all found.
 */
final class GooglePlayBillingClientReflector {

    private final FeatureLevel featureLevel;
    private final BillingClientClasses billingClientClasses;
    /**
     * Extra classes needed by featureLevel, keyed by simple class name; empty for levels that need
     * none.
     */
    private final Map<String, Class<?>> additionalClasses;

    /**
     * Each constant names the oldest library version whose classes it requires; the switch in
     * create decides which extra classes that means.
     */
    public enum FeatureLevel {
        FEATURE_LEVEL_61(6, 1, 0),
        ;

        private final int major;
        private final int minor;
        private final int extra;

        FeatureLevel(int major, int minor, int extra) {
            this.major = major;
            this.minor = minor;
            this.extra = extra;
        }

        @NonNull
        @Override
        public String toString() {
            // Drops trailing zero parts for display: (6, 1, 0) gives "6.1" and (6, 0, 0) gives
            // "6". A zero minor with a nonzero extra still prints all three parts, because extra
            // is checked first.
            if (extra != 0) {
                return major + "." + minor + "." + extra;
            }
            if (minor != 0) {
                return major + "." + minor;
            }
            return String.valueOf(major);
        }

        @NonNull
        public String toVersionString() {
            // Always prints all three parts, so FEATURE_LEVEL_61 gives "6.1.0"; create puts this
            // into the dependency coordinate of its error message.
            return major + "." + minor + "." + extra;
        }
    }

    /**
     * Groups the three classes that create requires before any reflector is built; connect uses
     * them to find builder and connection methods and to type the listener proxies.
     */
    public static final class BillingClientClasses {
        private final Class<?> billingClientClass;
        private final Class<?> purchasesUpdatedListenerClass;
        private final Class<?> billingClientStateListenerClass;

        public BillingClientClasses(Class<?> billingClientClass, Class<?> purchasesUpdatedListenerClass, Class<?> billingClientStateListenerClass) {
            this.billingClientClass = billingClientClass;
            this.purchasesUpdatedListenerClass = purchasesUpdatedListenerClass;
            this.billingClientStateListenerClass = billingClientStateListenerClass;
        }

        public Class<?> getBillingClientClass() {
            return billingClientClass;
        }

        public Class<?> getBillingClientStateListenerClass() {
            return billingClientStateListenerClass;
        }

        public Class<?> getPurchasesUpdatedListenerClass() {
            return purchasesUpdatedListenerClass;
        }

    }

    private static final String BASE_PACKAGE_NAME = "com.android.billingclient.api";
    /**
     * Resolved lazily by getClassLoader and then shared by every lookup in this class and by the
     * listener proxies.
     */
    private static final AtomicReference<ClassLoader> classLoader = new AtomicReference<>();

    @NonNull
    public static ClassLoader getClassLoader() {
        // The first caller to find the cache empty picks this class's own loader, or the thread's
        // context loader when that is null. If another thread stored a loader first, compareAndSet
        // fails and the stored one is returned, so every caller ends up with the same loader.
        // requireNonNull throws if both sources were null.
        ClassLoader result = classLoader.get();
        if (result == null) {
            result = GooglePlayBillingClientReflector.class.getClassLoader();
            if (result == null) {
                result = Thread.currentThread().getContextClassLoader();
            }
            if (!classLoader.compareAndSet(null, result)) {
                result = classLoader.get();
            }
        }
        return Objects.requireNonNull(result);
    }

    @NonNull
    public static Optional<Class<?>> findClass(String className) {
        // Null or empty names give an empty result instead of reaching Class.forName.
        if (TextUtils.isEmpty(className)) {
            return Optional.empty();
        }
        // Short names are placed under the billing package: "BillingClient" becomes
        // com.android.billingclient.api.BillingClient, and "BillingClient$BillingResponseCode"
        // becomes its nested class. Any name starting with "com." is used as given.
        final String fullClassName = className.startsWith("com.") || className.startsWith(BASE_PACKAGE_NAME)
                ? className
                : (BASE_PACKAGE_NAME + "." + className);
        try {
            // Passing false loads the class without running its static initializers; a missing
            // class becomes an empty Optional rather than an exception.
            return Optional.of(Class.forName(fullClassName, false, getClassLoader()));
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
    }

    @NonNull
    public static Either<Error, GooglePlayBillingClientReflector> create(FeatureLevel featureLevel) {
        // The three core lookups are chained with flatMap, so the first missing class ends the
        // chain and the Either becomes the Error about the library not being linked. The
        // feature-level step runs only when all three exist.
        return Either.ofOptional(findClass("BillingClient").flatMap(
                billingClient -> findClass("PurchasesUpdatedListener").flatMap(
                        purchasesUpdatedListener -> findClass("BillingClientStateListener").map(
                                billingClientStateListener -> new BillingClientClasses(billingClient, purchasesUpdatedListener, billingClientStateListener)))), () ->
                Error.of("Google Play Billing is not linked (make sure that it's linked via 'implementation' in your Gradle build script and" +
                        "not stripped away by ProGuard or R8)"))
                .flatMapRight(billingClientClasses -> {
                    // Stays null only when a class this feature level needs is missing; levels
                    // without extras get an empty list, so they pass the check below.
                    List<Class<?>> additionalClasses;
                    switch (featureLevel) {
                        case FEATURE_LEVEL_61:
                            // All three billing config classes must be found; if any is missing,
                            // the chain ends empty and orElse yields null.
                            additionalClasses = findClass("GetBillingConfigParams").flatMap(
                                    getBillingConfigParams -> findClass("BillingConfigResponseListener").flatMap(
                                            billingConfigResponseListener -> findClass("BillingConfig").map(
                                                    billingConfig -> List.of(getBillingConfigParams, billingConfigResponseListener, billingConfig)))).orElse(null);
                            break;
                        default:
                            additionalClasses = Collections.emptyList();
                            break;
                    }
                    if (additionalClasses == null) {
                        final String requiredVersionString = featureLevel.toVersionString();
                        // For FEATURE_LEVEL_61 the message names level 6.1 and asks for at least
                        // billing:6.1.0, taken from toString and toVersionString.
                        return Either.left(Error.of(
                                "The linked Google Play Billing doesn't support feature level %s (make sure at least 'com.android.billingclient:billing:%s' is added as a dependency to your Gradle build script)",
                                featureLevel,
                                requiredVersionString));
                    }
                    // Keys are simple names such as "GetBillingConfigParams", which callers use to
                    // look the classes up through getAdditionalClasses; Collectors.toMap throws if
                    // two classes share a simple name.
                    return Either.right(new GooglePlayBillingClientReflector(
                            featureLevel,
                            billingClientClasses,
                            additionalClasses.stream().collect(Collectors.toMap(Class::getSimpleName, clazz -> clazz))));
                });
    }

    private GooglePlayBillingClientReflector(FeatureLevel featureLevel, BillingClientClasses billingClientClasses, Map<String, Class<?>> additionalClasses) {
        this.featureLevel = featureLevel;
        this.billingClientClasses = billingClientClasses;
        this.additionalClasses = additionalClasses;
    }

    /**
     * Builds a billing client step by step through its builder: newBuilder(context), setListener,
     * optional auto reconnection, pending purchases, build, and finally startConnection with a
     * proxied state listener. The returned future is completed from that listener's callbacks. Any
     * exception thrown before or during startConnection completes it at once with an Error
     * instead. A Client is produced only after setup reports success, and the caller owns it and
     * ends it with disconnect.
     */
    public CompletableFuture<Either<Error, Client>> connect(@NonNull final Context context) {
        final CompletableFuture<Either<Error, Client>> result = new CompletableFuture<>();
        try {
            Object purchasesUpdatedListener = null;
            ClassLoader classLoader = getClassLoader();
            Class<?> billingClientClass = billingClientClasses.getBillingClientClass();
            // newBuilder is static, so it is invoked with a null receiver.
            Object billingClientBuilder = billingClientClass.getMethod("newBuilder", Context.class)
                    .invoke(null, context);
            // Purchase updates are not handled here, so a no-op listener is registered.
            purchasesUpdatedListener = ReflectionProxyUtils.newNoOpProxy(
                            classLoader,
                            billingClientClasses.getPurchasesUpdatedListenerClass());
            // Builder methods are looked up on the builder's runtime class, since only the
            // BillingClient class itself is held.
            Objects.requireNonNull(billingClientBuilder)
                    .getClass()
                    .getMethod("setListener", billingClientClasses.getPurchasesUpdatedListenerClass())
                    .invoke(billingClientBuilder, purchasesUpdatedListener);
            // Any failure here, including a NoSuchMethodException when the library lacks this
            // method, is swallowed and the build continues.
            try {
                Objects.requireNonNull(billingClientBuilder)
                        .getClass()
                        .getMethod("enableAutoServiceReconnection")
                        .invoke(billingClientBuilder);
            } catch (Exception e) {
                // Library versions without auto reconnection are accepted as they are.
            }
            // Pending purchases are enabled through PendingPurchasesParams when the linked library
            // provides that class, otherwise through the parameterless method.
            try {
                Optional<Class<?>> pendingPurchasesParamsClass = findClass("PendingPurchasesParams");
                if (pendingPurchasesParamsClass.isPresent()) {
                    Object pendingPurchasesBuilder = pendingPurchasesParamsClass.get()
                            .getMethod("newBuilder")
                            .invoke(null);

                    // enableOneTimeProducts is called on the builder before build, so that the
                    // built params carry that setting.
                    Objects.requireNonNull(pendingPurchasesBuilder);
                    pendingPurchasesBuilder.getClass()
                            .getMethod("enableOneTimeProducts")
                            .invoke(pendingPurchasesBuilder);
                    Object pendingPurchasesParams = pendingPurchasesBuilder.getClass().getMethod("build").invoke(pendingPurchasesBuilder);
                    Objects.requireNonNull(pendingPurchasesParams);
                    Objects.requireNonNull(billingClientBuilder)
                            .getClass()
                            .getMethod("enablePendingPurchases", pendingPurchasesParamsClass.get())
                            .invoke(billingClientBuilder, pendingPurchasesParams);
                } else {
                    Objects.requireNonNull(billingClientBuilder)
                            .getClass()
                            // noinspection JavaReflectionMemberAccess
                            .getMethod("enablePendingPurchases")
                            .invoke(billingClientBuilder);
                }
            } catch (Exception e) {
                // The failure is only logged; the client is still built and connected even when
                // pending purchases could not be enabled.
                Logger.errorD(Error.of(e));
            }
            Object billingClient = Objects.requireNonNull(billingClientBuilder)
                    .getClass()
                    .getMethod("build")
                    .invoke(billingClientBuilder);
            Objects.requireNonNull(billingClient);
            // Handlers are keyed by method name and reach the future through the captured result.
            // Whichever callback completes it first decides the outcome, since a CompletableFuture
            // completes only once.
            final var billingClientStateListener = Objects.requireNonNull(ReflectionProxyUtils.newVoidListenerProxy(
                    classLoader,
                    billingClientClasses.getBillingClientStateListenerClass(),
                    Map.of("onBillingSetupFinished", (proxy, method, args) -> {
                        // The first argument is the library's BillingResult; parse turns it into a
                        // success flag or an Error.
                        if (args != null && args.length > 0) {
                            BillingResult.parse(args[0]).voidFold(
                                    error -> FutureUtils.completeAsLeft(result, error),
                                    connectionBillingResult -> {
                                        // Success yields a Client wrapping the built billing
                                        // client; any other response code fails the future with a
                                        // generic message.
                                        if (connectionBillingResult.isSuccess()) {
                                            FutureUtils.completeAsRight(result, new Client(billingClient));
                                        } else {
                                            FutureUtils.completeAsError(result, "Failed to connect to Google Play services");
                                        }
                                    });
                        } else {
                            FutureUtils.completeAsError(result, "Unexpected Google Play Billing connection response signature");
                        }
                    }, "onBillingServiceDisconnected", (proxy, method, args) -> {
                        // This will be effectively ignored if the result is already completed.
                        if (!result.isDone()) {
                            FutureUtils.completeAsLeft(result, Error.of("Google Play Billing services have disconnected"));
                        }
                    })));
            // startConnection is looked up on the BillingClient class held from create and invoked
            // on the built instance; setup then finishes through the state listener.
            billingClientClass
                    .getMethod("startConnection", billingClientClasses.getBillingClientStateListenerClass())
                    .invoke(billingClient, billingClientStateListener);
        } catch (Exception e) {
            // Covers reflective failures such as a missing method, an exception thrown inside an
            // invoked method, or a null builder or client caught by requireNonNull.
            FutureUtils.completeAsLeft(result, Error.of(e, "Failed to connect to Google Play Billing services"));
        }
        return result;
    }

    public Map<String, Class<?>> getAdditionalClasses() {
        return additionalClasses;
    }

    public BillingClientClasses getBillingClientClasses() {
        return billingClientClasses;
    }

    public FeatureLevel getFeatureLevel() {
        return featureLevel;
    }

    /**
     * Holds the built library client as a plain Object; connect creates one only after setup
     * succeeds.
     */
    public static final class Client {

        @NonNull
        private final Object billingClient;

        Client(@NonNull Object billingClient) {
            this.billingClient = billingClient;
        }

        /**
         * Ends the billing client connection; failures are ignored.
         */
        public void disconnect() {
            try {
                // endConnection is looked up on the runtime class of the held object.
                billingClient.getClass().getMethod("endConnection").invoke(billingClient);
            } catch (Exception ignored) {
            }
        }

        @NonNull
        public Object getBillingClient() {
            return billingClient;
        }

    }

    /**
     * Reduces the library's BillingResult to whether its response code equals the library's OK
     * constant.
     */
    public static final class BillingResult {

        private final boolean success;

        private BillingResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        public static Either<Error, BillingResult> parse(Object billingResult) {
            Optional<BillingResult> result = Optional.empty();
            // Both classes are looked up on every call; if either is missing, result stays empty
            // and the final line returns an Error.
            final var billingResultAndResponseCodeClasses = GooglePlayBillingClientReflector.findClass("BillingResult").flatMap(
                    billingResultClass -> GooglePlayBillingClientReflector.findClass("BillingClient$BillingResponseCode").map(
                            responseCodeClass -> Pair.create(billingResultClass, responseCodeClass)));
            if (billingResultAndResponseCodeClasses.isPresent()) {
                Class<?> billingResultClass = billingResultAndResponseCodeClasses.get().first;
                Class<?> responseCodeClass = billingResultAndResponseCodeClasses.get().second;
                // Falls back to 0 when the OK field can't be read; the field is static, so getInt
                // takes a null receiver.
                int okResponseCode = 0;
                try {
                    okResponseCode = responseCodeClass.getField("OK").getInt(null);
                } catch (Exception ignored) {
                }
                try {
                    Object responseCodeObject = billingResultClass.getMethod("getResponseCode").invoke(billingResult);
                    // A response code that is not an Integer, including null, counts as failure
                    // rather than as an error.
                    result = Optional.of(new BillingResult(responseCodeObject instanceof Integer && (int) responseCodeObject == okResponseCode));
                } catch (Exception e) {
                    return Either.left(Error.of(e, "Failed to get a response code from the billing result"));
                }
            }
            return Either.ofOptional(result, () -> Error.of("Reflection couldn't locate a billing result class"));
        }

    }

}
