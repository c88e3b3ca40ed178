/*
 * Answers store questions for the app using Android's PackageManager and, for the country code,
 * the Google Play Billing library reached through GooglePlayBillingClientReflector. The installer
 * checks read the installer package name, map a missing one to an empty string, and compare it
 * with the Play Store package. The country code query checks that the Play Store is installed,
 * creates a reflector at FEATURE_LEVEL_61, connects, and asks getBillingConfigAsync for the
 * billing config through a proxied listener. Every outcome completes one future that pairs the
 * client to close with the result, and a single completion handler disconnects the client and
 * delivers the result through MainThreadScheduler.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

class IntegrationUtilsGoogle {

    public static final class GooglePlayBillingDetails {

        /**
         * Holds one shared listener compiled directly against the billing library; it discards
         * every purchase update it receives.
         */
        public static final class PurchasesUpdatedListener {

            // Ignores all purchase updates.
            private static final com.android.billingclient.api.PurchasesUpdatedListener INSTANCE = (billingResult, purchases) -> {

            };

            @NonNull
            public static com.android.billingclient.api.PurchasesUpdatedListener getInstance() {
                return INSTANCE;
            }

        }

        /**
         * Package name of the Google Play Store app, used both to check that the store is
         * installed and to compare against the installer name.
         */
        public static final String STORE_PACKAGE_NAME = "com.android.vending";

    }

    @NonNull
    public static Either<Error, String> getInstallerPackageName(@NonNull Context context) {
        try {
            // getInstallerPackageName returns null when no installer is recorded; that becomes an
            // empty string, so a Right never holds null.
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return Either.right(installerPackageName == null ? "" : installerPackageName);
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to query the installer package name"));
        }
    }

    public static boolean isGooglePlayStoreInstalled(@NonNull Context context) {
        try {
            // getApplicationInfo throws NameNotFoundException when the store is absent, and the
            // catch turns that into false; an installed but disabled store also gives false
            // through info.enabled.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GooglePlayBillingDetails.STORE_PACKAGE_NAME, PackageManager.GET_META_DATA);
            return info.enabled;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isInstalledFromGooglePlayStore(@NonNull Context context) {
        return isInstallerPackageName(context, GooglePlayBillingDetails.STORE_PACKAGE_NAME);
    }

    public static boolean isInstallerPackageName(@NonNull Context context, @NonNull String installerPackageName) {
        Either<Error, String> installerPackageNameResult = getInstallerPackageName(context);
        if (installerPackageNameResult.isLeft()) {
            // The lookup error is logged only when debug logging is allowed, and is then treated
            // as a non-match.
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.errorD(installerPackageNameResult.getLeft());
            }
            return false;
        }
        // TextUtils.equals compares by content and tolerates nulls. An app with no recorded
        // installer compares "" with the given name, so it matches only when "" is passed.
        return TextUtils.equals(installerPackageNameResult.getRight(), installerPackageName);
    }

    /**
     * Queries the country code retrieved from Google Play and available after Google Play Billing
     * on the side.
     * @param context application context
     */
    public static void queryGooglePlayCountryCodeAsync(@NonNull final Context context, @NonNull final IntegrationUtils.IQueryGooglePlayCountryCodeCallback callback) {
        // first holds the connected client, if any, so it can be closed after the query; second is
        // the result for the callback. Paths that fail before a client exists pass
        // Optional.empty().
        final CompletableFuture<Pair<Optional<GooglePlayBillingClientReflector.Client>, Either<Error, String>>> futureResult = new CompletableFuture<>();
        // Skips the billing library entirely when the store is missing or disabled.
        if (!isGooglePlayStoreInstalled(context)) {
            futureResult.complete(Pair.create(Optional.empty(), Either.left(Error.of("Google Play Store is not installed on the device"))));
        } else {
            // FEATURE_LEVEL_61 makes create require the three billing config classes, so a
            // reflector that reaches connect already has them in getAdditionalClasses.
            GooglePlayBillingClientReflector.create(GooglePlayBillingClientReflector.FeatureLevel.FEATURE_LEVEL_61).voidFold(
                    reflectorError -> futureResult.complete(Pair.create(Optional.empty(), Either.left(reflectorError))),
                    reflector -> FutureUtils.ifCompleted(reflector.connect(context), result -> result.voidFold(
                            connectionError -> futureResult.complete(Pair.create(Optional.empty(), Either.left(connectionError))),
                            client -> {
                                try {
                                    // No need to pay attention to the conditional statement here since
                                    // by the point of code execution the corresponding classes are
                                    // already known to exist.
                                    //noinspection ConstantConditions
                                    Object getBillingConfigParams = null;
                                    // Keys are the simple names that create stored; requireNonNull
                                    // below turns any missing entry into an exception caught at
                                    // the end of this block.
                                    Map<String, Class<?>> classes = reflector.getAdditionalClasses();
                                    Class<?> getBillingConfigParamsClass = classes.get("GetBillingConfigParams");
                                    Class<?> billingConfigResponseListenerClass = classes.get("BillingConfigResponseListener");
                                    Class<?> billingConfigClass = classes.get("BillingConfig");
                                    Objects.requireNonNull(getBillingConfigParamsClass);
                                    Objects.requireNonNull(billingConfigResponseListenerClass);
                                    Objects.requireNonNull(billingConfigClass);
                                    // Assuming that 'newBuilder' method does exist.
                                    Object builder = getBillingConfigParamsClass.getMethod("newBuilder").invoke(null);
                                    Objects.requireNonNull(builder);
                                    Objects.requireNonNull(getBillingConfigParams = builder.getClass().getMethod("build").invoke(builder));
                                    //noinspection ConstantConditions
                                    final var billingConfigResponseListener = ReflectionProxyUtils.newVoidListenerProxy(
                                            GooglePlayBillingClientReflector.getClassLoader(),
                                            billingConfigResponseListenerClass,
                                            "onBillingConfigResponse",
                                            (proxy, method, args) -> {
                                                // The handler expects a BillingResult in args[0] and
                                                // the BillingConfig in args[1]; fewer arguments are
                                                // reported as an unexpected response.
                                                if (args == null || args.length < 2) {
                                                    futureResult.complete(Pair.create(
                                                            Optional.of(client),
                                                            Either.left(Error.of("Received an unexpected response for the country code " +
                                                                    "query from Google Play services"))));
                                                } else {
                                                    GooglePlayBillingClientReflector.BillingResult.parse(args[0]).voidFold(
                                                            listenerError -> futureResult.complete(Pair.create(Optional.of(client), Either.left(listenerError))),
                                                            billingResult -> {
                                                                // A failed response code gets a generic message;
                                                                // args[1] is read only after a successful one.
                                                                if (billingResult.isSuccess()) {
                                                                    try {
                                                                        Object billingConfig = args[1];
                                                                        // A null config on a successful response is reported
                                                                        // as the config being unavailable.
                                                                        if (billingConfig != null) {
                                                                            Object countryCode = billingConfigClass.getMethod("getCountryCode").invoke(billingConfig);
                                                                            // A country code that isn't a String, including
                                                                            // null, is reported as a wrong return type.
                                                                            if (countryCode instanceof String) {
                                                                                futureResult.complete(Pair.create(Optional.of(client), Either.right((String) countryCode)));
                                                                            } else {
                                                                                futureResult.complete(Pair.create(
                                                                                        Optional.of(client),
                                                                                        Either.left(Error.of("Unexpected 'BillingConfig.getCountryCode' " +
                                                                                                "method return type"))));
                                                                            }
                                                                        } else {
                                                                            futureResult.complete(Pair.create(
                                                                                    Optional.of(client),
                                                                                    Either.left(Error.of("'BillingConfig' is unavailable (not supported " +
                                                                                            "or Google Play Store is too old)"))));
                                                                        }
                                                                    } catch (Exception e) {
                                                                        futureResult.complete(Pair.create(
                                                                                Optional.of(client),
                                                                                Either.left(Error.of(e, "Failed retrieving information from 'BillingConfig'"))));
                                                                    }
                                                                } else {
                                                                    futureResult.complete(Pair.create(
                                                                            Optional.of(client),
                                                                            Either.left(Error.of("Failed to retrieve the Google Play store country code"))));
                                                                }
                                                            });
                                                }
                                            });
                                    // Assuming that 'getBillingConfigAsync' with relevant argument
                                    // set invoking is compatible with an API level that supports
                                    // 'BillingConfig'. No extra checks should be done.
                                    reflector.getBillingClientClasses().getBillingClientClass()
                                            .getMethod("getBillingConfigAsync", getBillingConfigParamsClass, billingConfigResponseListenerClass)
                                            .invoke(client.getBillingClient(), getBillingConfigParams, billingConfigResponseListener);
                                } catch (Exception e) {
                                    // Catches reflective failures anywhere from reading the
                                    // classes to invoking getBillingConfigAsync; the client is
                                    // passed along so that it gets disconnected.
                                    futureResult.complete(Pair.create(Optional.of(client), Either.left(Error.of(e, "Failed to query Google Play's country code"))));
                                }
                            })));
        }
        // Runs once futureResult completes on any path. The client, when present, is disconnected
        // before the callback is scheduled, and the callback receives the result through
        // MainThreadScheduler.
        FutureUtils.ifCompleted(futureResult, (result) -> {
            result.first.ifPresent(GooglePlayBillingClientReflector.Client::disconnect);
            MainThreadScheduler.schedule(() -> callback.onQueryGooglePlayCountryCode(result.second));
        });
    }

}
