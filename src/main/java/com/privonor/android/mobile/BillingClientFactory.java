/*
 * Picks and builds the billing impl for a config's integration and returns it through a future, so
 * integrations whose setup is asynchronous fit the same shape. Privonor is built at once and
 * Google Play through its own factory. Auto resolves to one of its allowed integrations by calling
 * createForIntegration again. Auto's own setup failures come back as a left DEVELOPER_ERROR
 * result.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Creates the billing impl for the integration a config selects.
 */
final class BillingClientFactory {

    /**
     * Dispatches on the integration stored in the args, which was read from the same config.
     */
    static CompletableFuture<Either<BillingResult, IBillingClientImpl>> create(BillingClientImplArgs args) {
        return createForIntegration(args.getIntegration(), args);
    }

    /**
     * The integration is taken separately from the args so that Auto can dispatch again on one of
     * its nested integrations while passing the same args unchanged.
     */
    static CompletableFuture<Either<BillingResult, IBillingClientImpl>> createForIntegration(
            Config.Integration integration,
            BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        return integration.fold(
                auto -> createForAuto(auto, args),
                privonor -> FutureUtils.completedAsRight(new BillingClientImplPrivonor(privonor, args)),
                googlePlay -> BillingClientGooglePlayFactory.createAsync(googlePlay, args));
    }

    /**
     * Takes the first allowed integration. A Google Play one is taken only when the device needs
     * Google Play billing (the app came from the Play Store); otherwise the first allowed
     * integration that is not Google Play is taken instead.
     */
    private static CompletableFuture<Either<BillingResult, IBillingClientImpl>> createForAuto(
            Config.Integration.Auto auto,
            BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        final List<Config.Integration> allowedIntegrations = auto.getAllowedIntegrations();
        // An empty list fails at once with DEVELOPER_ERROR, before any device check is run.
        if (allowedIntegrations.isEmpty()) {
            return FutureUtils.completedAsLeft(BillingResult.create(
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "The Auto integration allows no integration, add one with `Auto.withAllowedIntegration`."));
        }
        final Config.Integration first = allowedIntegrations.get(0);
        // When the first entry is not Google Play it is used without checking the device; for
        // example, [Privonor, GooglePlay] always gives Privonor.
        if (!isGooglePlay(first)) {
            return createForIntegration(first, args);
        }
        // The fallback is found before the device check runs. For example, with [GooglePlay,
        // Privonor], Privonor is used when the check fails.
        final Optional<Config.Integration> firstOther = allowedIntegrations
                .stream()
                .filter(integration -> !isGooglePlay(integration))
                .findFirst();
        // The device check runs asynchronously, and its continuation runs on the client's executor
        // service.
        return FutureUtils.flatMap(
                BillingClientGooglePlayFactory.checkIfGooglePlayNeededAsync(args.getContext()),
                result -> {
                    if (result.isSuccessful()) {
                        return createForIntegration(first, args);
                    }
                    Logger.debug("[Auto] Google Play integration skipped: %s", result.getDebugMessage());
                    // When no entry other than Google Play exists, the result is DEVELOPER_ERROR,
                    // and its message quotes the check's debug message.
                    return OptionalUtils.fold(
                            firstOther,
                            integration -> createForIntegration(integration, args),
                            () -> FutureUtils.completedAsLeft(BillingResult.create(
                                    BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                                    "The Auto integration allows only Google Play, which cannot be used here (" +
                                            result.getDebugMessage() + ")")));
                },
                args.getThreadPool().getExecutorService());
    }

    /**
     * A nested Auto counts as not Google Play, so it can be taken first or used as the fallback,
     * and is then resolved recursively.
     */
    private static boolean isGooglePlay(Config.Integration integration) {
        return integration.fold(auto -> false, privonor -> false, googlePlay -> true);
    }
}
