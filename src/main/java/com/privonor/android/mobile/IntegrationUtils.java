package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Utilities for querying the store integration of the application.
 */
public final class IntegrationUtils {

    public interface IIsSupportedCallback {

        void onResult(int integrationType, boolean isSupported);

    }

    /**
     * A left result is logged and maps to false. A right result maps to true, but the client is
     * shut down first so the check leaves no connection open.
     */
    private static CompletableFuture<Boolean> convGooglePlayToBooleanFutureWithDisposing(@NonNull final CompletableFuture<Either<BillingResult, GooglePlayBillingClient>> future, @NonNull final String integrationTypeName) {
        return FutureUtils.map(future, either -> either.fold(billingResult -> {
            Logger.debug(String.format(Locale.getDefault(), "Google Play with %s is unsupported: %s", integrationTypeName,
                    billingResult.toString()));
            return false;
        }, client -> {
            client.shutdown();
            return true;
        }));
    }

    /**
     * Asynchronously reports whether the given integration type is supported; only {@code 0} is.
     * @param context application context
     * @param integrationType integration type to verify support for
     * @param callback a callback receiving the integration type and whether it is supported
     */
    public static void isSupportedAsync(@NonNull final Context context, final int integrationType, @NonNull final IIsSupportedCallback callback) {
        (integrationType != 0 ? FutureUtils.completedAsFalse() : FutureUtils.completedAsTrue())
                .thenAcceptAsync(isSupported -> callback.onResult(integrationType, isSupported));
    }

    @NonNull
    public static Either<Error, String> getInstallerPackageName(@NonNull Context context) {
        // All installer queries are answered by the Google Play implementation.
        return IntegrationUtilsGoogle.getInstallerPackageName(context);
    }

    public static boolean isGooglePlayStoreInstalled(@NonNull Context context) {
        return IntegrationUtilsGoogle.isGooglePlayStoreInstalled(context);
    }

    public static boolean isInstalledFromGooglePlayStore(@NonNull Context context) {
        return IntegrationUtilsGoogle.isInstalledFromGooglePlayStore(context);
    }

    public static boolean isInstallerPackageName(@NonNull Context context, @NonNull String installerPackageName) {
        return IntegrationUtilsGoogle.isInstallerPackageName(context, installerPackageName);
    }

    public interface IQueryGooglePlayCountryCodeCallback {

        /**
         * A callback with the query result.
         * @param result the query result, where {@link Either#left} is returned in
         * case of a query error, or a country code, in all other cases
         */
        void onQueryGooglePlayCountryCode(@NonNull final Either<Error, String> result);

    }

    /**
     * Queries the country code retrieved from Google Play and available after Google Play Billing
     * on the side.
     * @param context application context
     */
    public static void queryGooglePlayCountryCodeAsync(@NonNull final Context context, @NonNull final IQueryGooglePlayCountryCodeCallback callback) {
        // The callback is always delivered through MainThreadScheduler, after any client opened
        // for the query has been disconnected.
        IntegrationUtilsGoogle.queryGooglePlayCountryCodeAsync(context, callback);
    }

}
