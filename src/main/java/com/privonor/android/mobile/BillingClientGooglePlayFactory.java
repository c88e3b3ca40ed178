/*
 * Creates the Google Play flavoured billing client implementations. createAsync first builds the
 * alternative integration client, then, depending on whether the Google Play config is the
 * user-choice or the alternative-only variant, builds and connects a Google Play Billing Library
 * client and wraps it in the matching implementation. Both variants go through
 * createGooglePlayBillingAsync, which builds the Google client, connects it under
 * AsyncRetryScheduler, optionally validates it, and turns each outcome into an Either of the
 * library's BillingResult or the connected client. A single CachedTrigger is handed both to the
 * connection as its incompatibility callback and to the wrapper, so the two share that signal.
 */
package com.privonor.android.mobile;

import android.content.Context;

import com.android.billingclient.api.UserChoiceBillingListener;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

final class BillingClientGooglePlayFactory {
    /**
     * Resolves at once, with no background work: OK only when the Play Store is installed and this
     * app was installed from it, otherwise BILLING_UNAVAILABLE with a message naming which check
     * failed; the store check comes first, so on a device without the store the installer check is
     * never made.
     */
    static CompletableFuture<BillingResult> checkIfGooglePlayNeededAsync(Context context) {
        return IntegrationUtils.isGooglePlayStoreInstalled(context) ?
                IntegrationUtils.isInstalledFromGooglePlayStore(context) ?
                        CompletableFuture.completedFuture(BillingResultHelper.OK) :
                        CompletableFuture.completedFuture(BillingResult.create(
                                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                                "App wasn't installed from Google Play Store"
                        ))
                : CompletableFuture.completedFuture(BillingResult.create(
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                        "Google Play Store is absent on the device"
                ));
    }

    /**
     * Yields Left with a BillingResult on failure or Right with the Google Play wrapper; gp.fold
     * picks the user-choice or the alternative-only branch, and each branch maps its connected
     * Google client into its wrapper.
     */
    static CompletableFuture<Either<BillingResult, IBillingClientImpl>> createAsync(
            Config.Integration.GooglePlay gp,
            BillingClientImplArgsBase<ConfigWithoutIntegration> args
    ) {
        // Every stage below runs on this pool's executor, the same pool carried in args.
        final ThreadPool threadPool = args.getThreadPool();

        // One instance serves as the Google client's connection callback and is also given to the
        // wrapper, so the wrapper holds the very trigger the connection fires.
        final CachedTrigger deviceBecameIncompatibleTrigger = new CachedTrigger();
        // The Google Play branch is chained with flatMapRight after the alternative integration
        // client is created through BillingClientFactory.
        return FutureUtils.flatMapRight(
                BillingClientFactory.createForIntegration(gp.getAlternativeIntegration(), args),
                client -> gp.fold(
                        withUserChoice -> {
                            // Created before the Google client so its purchases listener, defined
                            // below, has a sink to submit each result and purchases pair to; the
                            // wrapper receives this same sink.
                            CachedSinkWithPayload<GooglePlayPurchasesUpdatePayload> purchasesUpdateSink =
                                    new CachedSinkWithPayload<>();
                            // Gets a payload for each user-choice details event the Google client
                            // reports, and is handed to the wrapper as well.
                            CachedSinkWithPayload<GooglePlayUserChoiceDetailsPayload> userChoiceDetailsSink =
                                    new CachedSinkWithPayload<>();

                            return FutureUtils.mapRight(
                                    createGooglePlayBillingWithUserChoiceAsync(
                                            args.getContext(),
                                            (result, purchases) -> purchasesUpdateSink.submit(
                                                    new GooglePlayPurchasesUpdatePayload(result, purchases)
                                            ),
                                            details -> userChoiceDetailsSink.submit(
                                                    new GooglePlayUserChoiceDetailsPayload(details)
                                            ),
                                            deviceBecameIncompatibleTrigger::trigger,
                                            threadPool
                                    ),
                                    googleClient -> new BillingClientGooglePlayWithUserChoice(
                                            withUserChoice,
                                            googleClient,
                                            args,
                                            deviceBecameIncompatibleTrigger,
                                            purchasesUpdateSink,
                                            userChoiceDetailsSink
                                    ),
                                    threadPool.getExecutorService()
                            );
                        },
                        withAlternativeOnly -> FutureUtils.mapRight(
                                createGooglePlayBillingWithAlternativeOnlyAsync(
                                        args.getContext(),
                                        deviceBecameIncompatibleTrigger::trigger,
                                        threadPool
                                ),
                                googleClient -> new BillingClientGooglePlayWithAlternativeOnly(
                                        withAlternativeOnly,
                                        googleClient,
                                        args,
                                        deviceBecameIncompatibleTrigger
                                ),
                                threadPool.getExecutorService()
                        )
                ),
                threadPool.getExecutorService()
        );
    }

    /**
     * Shared core of both variants: builderModifier adds mode-specific settings to a Google
     * builder that already has pending purchases enabled, and asyncValidator, when not null, has
     * the last say over a connected client. The result is Left with a BillingResult, converted
     * from either the Google result or the retry scheduler's failure, or Right with the connected
     * client.
     */
    private static CompletableFuture<Either<BillingResult, GooglePlayBillingClient>> createGooglePlayBillingAsync(
            Context context,
            Function<com.android.billingclient.api.BillingClient.Builder, com.android.billingclient.api.BillingClient.Builder> builderModifier,
            Function<GooglePlayBillingClient, CompletableFuture<Either<GooglePlayBillingResult, GooglePlayBillingClient>>>
                    asyncValidator,
            Runnable deviceBecameIncompatibleCallback,
            ThreadPool threadPool
    ) {
        final ExecutorService executor = threadPool.getExecutorService();

        return FutureUtils.flatMap(
                checkIfGooglePlayNeededAsync(context),
                result -> {
                    // Wrapping the possibly null callback lets the connection hook run it only
                    // when one was given; whether it is present also changes how an unrecoverable
                    // failure ends below.
                    final Optional<Runnable> deviceBecameIncompatibleCallbackOptional =
                            Optional.ofNullable(deviceBecameIncompatibleCallback);

                    // Left holds the scheduler's own Failure when it gives up; Right holds the
                    // task's final answer, itself Left for a Google failure or Right for the
                    // client.
                    CompletableFuture<Either<AsyncRetryScheduler.Failure, Either<GooglePlayBillingResult, GooglePlayBillingClient>>> futureInternal;

                    try {
                        // Built once, outside the task handed to the scheduler; an exception from
                        // the builder or the wrapper bypasses the scheduler and is reported
                        // through the catch block.
                        final GooglePlayBillingClient billingClient = new GooglePlayBillingClient(
                                builderModifier.apply(com.android.billingclient.api.BillingClient.newBuilder(context)
                                                .enablePendingPurchases())
                                        .build()
                        );

                        // Each attempt connects, turns an unsuccessful connection result into
                        // Left, then runs the validator on the connected client or accepts it as
                        // is when no validator was given. A Left from the task tells the scheduler
                        // to try again or to terminate; a Right is taken as the final answer.
                        futureInternal = AsyncRetryScheduler.run(
                                () -> FutureUtils.flatMap(
                                        FutureUtils.flatMapRight(
                                                FutureUtils.map(
                                                        billingClient.connect(() -> deviceBecameIncompatibleCallbackOptional.ifPresent(Runnable::run)),
                                                        connectionResult -> connectionResult.isSuccessful() ?
                                                                Either.right(billingClient) :
                                                                Either.left(connectionResult),
                                                        executor
                                                ),
                                                connectedClient -> asyncValidator != null ?
                                                        asyncValidator.apply(connectedClient) :
                                                        FutureUtils.completedAsRight(billingClient),
                                                executor
                                        ),
                                        either -> either.fold(
                                                failure -> {
                                                    // A failure from connecting or from validation alike
                                                    // shuts the Google client down before the next step
                                                    // is chosen.
                                                    billingClient.shutdown();
                                                    // A recoverable failure asks for another attempt.
                                                    // Otherwise, with a callback present the failure
                                                    // becomes the final Left answer; with no callback
                                                    // the scheduler is told to terminate, and the
                                                    // outcome then arrives as a scheduler Failure,
                                                    // handled by the first branch of the mapping below.
                                                    return failure.isRecoverable() ?
                                                            // Retry a task, since a recoverable failure is returned
                                                            FutureUtils.completedAsLeft(AsyncRetryScheduler.Action.forTryAgain()) :
                                                            // Don't retry a task, since no recoverable failure is returned
                                                            OptionalUtils.fold(
                                                                    deviceBecameIncompatibleCallbackOptional,
                                                                    callback -> FutureUtils.completedAsRight(Either.left(
                                                                            failure
                                                                    )),
                                                                    () -> FutureUtils.completedAsLeft(AsyncRetryScheduler.Action.forTerminate())
                                                            );
                                                },
                                                successResult -> FutureUtils.completedAsRight(Either.right(successResult))
                                        ),
                                        executor
                                )
                        );
                    } catch (Exception e) {
                        // Construction errors are logged and turned into an already final ERROR
                        // answer, shaped like a task result so the mapping below treats it the
                        // same way as any other Google failure.
                        Logger.errorD("Failed to initialize a Google Play billing client", e);
                        futureInternal = CompletableFuture.completedFuture(
                                Either.right(
                                        Either.left(GooglePlayBillingResult.of(
                                                com.android.billingclient.api.BillingResult.newBuilder()
                                                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                                        .setDebugMessage("Failed to initialize a Google Play billing client:\n" + e)
                                                        .build()
                                        ))
                                )
                        );
                    }
                    // Flattens the nested result: a scheduler Failure and a Google failure both
                    // become Left with the library's BillingResult, and a connected client stays
                    // Right.
                    return FutureUtils.map(
                            futureInternal,
                            finalResult -> finalResult.fold(
                                    failure -> Either.left(failure.toBillingResult()),
                                    success -> success.mapLeft(GooglePlayBillingResult::toBillingResult)
                            ),
                            executor
                    );
                },
                executor
        );
    }

    /**
     * Builds the alternative-billing-only variant: the builder is switched to alternative billing
     * only, and a connected client is accepted only when it reports that feature as supported and
     * then reports alternative billing only as available.
     */
    static CompletableFuture<Either<BillingResult, GooglePlayBillingClient>>
            createGooglePlayBillingWithAlternativeOnlyAsync(
            Context context,
            Runnable deviceBecameIncompatibleCallback,
            ThreadPool threadPool
    ) {
        return createGooglePlayBillingAsync(
                context,
                com.android.billingclient.api.BillingClient.Builder::enableAlternativeBillingOnly,
                googleBilling -> {
                    // Completed by whichever step decides: the synchronous feature check, the
                    // asynchronous availability callback, or the catch block.
                    final CompletableFuture<Either<GooglePlayBillingResult, GooglePlayBillingClient>> futureInternal =
                            new CompletableFuture<>();

                    try {
                        final GooglePlayBillingResult isFeatureSupportedResult = GooglePlayBillingResult.of(
                                googleBilling.getBillingClient().isFeatureSupported(BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY)
                        );

                        // An unsupported feature completes Left at once, and the availability
                        // check is then never called.
                        if (isFeatureSupportedResult.isSuccessful()) {
                            // The availability answer arrives through a callback; a successful
                            // result completes Right with the same client, any other result
                            // completes Left with that result.
                            googleBilling.getBillingClient().isAlternativeBillingOnlyAvailableAsync(
                                    alternativeBillingOnlyResult -> {
                                        final GooglePlayBillingResult result =
                                                GooglePlayBillingResult.of(alternativeBillingOnlyResult);
                                        if (result.isSuccessful()) {
                                            FutureUtils.completeAsRight(futureInternal, googleBilling);
                                        } else {
                                            FutureUtils.completeAsLeft(futureInternal, result);
                                        }
                                    }
                            );
                        } else {
                            FutureUtils.completeAsLeft(futureInternal, isFeatureSupportedResult);
                        }
                    } catch (Exception e) {
                        // An exception from either Google call becomes a Left ERROR result; as a
                        // validator failure it leads to shutdown and the recoverability check in
                        // createGooglePlayBillingAsync.
                        FutureUtils.completeAsLeft(
                                futureInternal,
                                GooglePlayBillingResult.of(
                                        com.android.billingclient.api.BillingResult.newBuilder()
                                                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                                .setDebugMessage("Failed to check whether Google Play Billing supports alternative billing only")
                                                .build()
                                )
                        );
                    }
                    return futureInternal;
                },
                deviceBecameIncompatibleCallback,
                threadPool
        );
    }

    /**
     * Builds the user-choice variant: the Google builder gets the purchases listener and
     * user-choice billing with its listener, and no validator is passed, so a successful
     * connection alone yields the client.
     */
    static CompletableFuture<Either<BillingResult, GooglePlayBillingClient>> createGooglePlayBillingWithUserChoiceAsync(
            Context context,
            com.android.billingclient.api.PurchasesUpdatedListener purchasesUpdatedListener,
            UserChoiceBillingListener userChoiceBillingListener,
            Runnable deviceBecameIncompatibleCallback,
            ThreadPool threadPool
    ) {
        return createGooglePlayBillingAsync(
                context,
                builder -> builder.setListener(purchasesUpdatedListener)
                                .enableUserChoiceBilling(userChoiceBillingListener),
                null,
                deviceBecameIncompatibleCallback,
                threadPool
        );
    }
}
