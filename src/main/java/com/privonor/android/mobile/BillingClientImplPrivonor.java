/*
 * Implements the billing client on top of a remote store: it connects, authenticates, fetches
 * catalogue items and owned purchases, creates orders, shows the payment UI through a proxy
 * activity and confirms each payment by polling order and invoice status on the server. One
 * volatile connection-state object carries everything calls share: the authentication future, the
 * event, purchase and store managers, cached product-detail requests and any pending purchases
 * query. Each read-then-replace of that state runs under synchronized(this). Each operation first
 * goes through authenticateAsync, which starts, joins or refreshes authentication as needed. Work
 * runs as CompletableFuture chains of Either values on the thread pool's executor, with a
 * BillingResult on the left for failures, and results reach app listeners on the main thread,
 * mostly only while the client is not closed.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.login.util.AnalyticsUtils;
import com.privonor.android.payments.CustomDomainConfig;
import com.privonor.android.payments.PayStationDomainConfig;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.BrowserUtils;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;
import com.privonor.android.store.entity.request.payment.BrowserType;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.DesktopSettings;
import com.privonor.android.store.entity.request.payment.InstallSource;
import com.privonor.android.store.entity.request.payment.MobileSettings;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.request.payment.PaymentProjectSettings;
import com.privonor.android.store.entity.request.payment.SDKTokenSettings;
import com.privonor.android.store.entity.request.payment.SettingsRedirectPolicy;
import com.privonor.android.store.entity.request.payment.Solution;
import com.privonor.android.store.entity.request.payment.TrackingId;
import com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader;
import com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Concrete client for this integration. Configuration, context, the purchases listener and
 * main-thread scheduling come from the IBillingClientImpl base class. The integration settings and
 * the thread pool are kept here. Lifecycle goes Disconnected, then Connecting, then Connected,
 * then one of the authenticated states, and finally Closed. Closed is terminal: startConnection
 * refuses to leave it, and endConnection also shuts down the executor every future chain below
 * runs on.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {
    /**
     * String.hashCode depends only on the characters, so this request code is identical on every
     * run. Both onProxyActivityClosed handlers compare the returned request code with it to tell
     * the payment activity's result from anything else the proxy activity receives.
     */
    private static final int RC_PRIVONOR_PAYMENT = Math.abs("privonor_payment_request_code".hashCode()); // must be a positive value
    /**
     * Volatile so that the unlocked isClosed checks at the top of public methods see the latest
     * state written by any thread. Every read-then-replace sequence happens under
     * synchronized(this). The exceptions are the main-thread writes in startConnection's
     * completion handler and the reset to Connected after a failed first authentication.
     */
    private volatile IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.Disconnected.getInstance();

    /**
     * Supplies the executor that every future chain in this class runs on; endConnection calls
     * shutdownNow on that executor.
     */
    private final ThreadPool threadPool;
    /**
     * Holds the authentication settings, including the project ID used for initialization, the
     * store manager and order lookups, and the optional events configuration that chooses the
     * purchase manager type.
     */
    private final Config.Integration.Privonor integration;
    /**
     * Created once per client from the application object and handed to each event manager that
     * authenticateAsync builds.
     */
    private final FocusMonitor focusMonitor;

    //==============================================================================================
    // SDK Integration methods
    //==============================================================================================

    BillingClientImplPrivonor(Config.Integration.Privonor integration,
                            BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        super(args);
        this.integration = integration;
        threadPool = args.getThreadPool();
        // FocusMonitor takes an Application, so the application context is cast rather than using
        // the caller's context. This keeps the monitor tied to the process rather than to any
        // single activity.
        focusMonitor = new FocusMonitor((Application) args.getContext().getApplicationContext());
    }

    //==============================================================================================
    // Authentication-related methods
    //==============================================================================================

    private CompletableFuture<Either<BillingResult, AuthPayload>>
    authenticateAsync(Consumer<StartStopWatch> stopwatchScheduler) {
        // Shared entry point for authentication, used by every operation and by startConnection.
        // From Connected it starts the first authentication and builds a new authenticated state.
        // From an authenticated state it joins the pending future or, once that has finished,
        // re-authenticates with the existing token. From any other state it fails at once. The
        // stopwatch exists only when a scheduler is passed, and the scheduler receives it once the
        // returned future completes.
        final StartStopWatch sw = stopwatchScheduler != null ? new StartStopWatch() : null;
        // The retry policy uses the authenticate override from the configured retry policies when
        // one is set, otherwise the default profile. Both first authentication and
        // re-authentication run with it.
        final Config.Integration.Privonor.Authentication integrationAuth = integration.getAuthentication();
        //
        final AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(getConfig().getCommon().getRetryPolicies(),
                RetryPolicies::getAuthenticateRetryProfileOverride, RetryProfile::getDefault);
        //
        synchronized (this) {
            // State selection, and the state replacement done later by internalAuthDispatchLeft,
            // both happen under this lock. So two callers arriving in Connected cannot both start
            // a first authentication: the second one sees the authenticated state the first stored
            // and joins its future.
            final IBillingConnectionStatePrivonor internalState = getBillingConnectionStateInternal();
            // Left holds a future to hand back unchanged. Right holds a new authenticated state
            // whose auth future still needs the initialization step that internalAuthDispatchLeft
            // wraps around it.
            final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> authDispatchResult;
            //
            if (internalState instanceof BillingConnectionStatePrivonor.Connected) {
                final BillingConnectionStatePrivonor.Connected c = (BillingConnectionStatePrivonor.Connected) internalState;
                // This branch is taken once per connection, or again after a failed first
                // authentication has reset the state to Connected.
                Logger.debug("Performing initial authentication.");
                // Authenticator creation runs with retries on the executor. It yields a
                // WithNewToken payload, and internalAuthDispatchLeft later treats that payload
                // type as the trigger for initializing subsystems.
                final CompletableFuture<Either<BillingResult, AuthPayload.WithNewToken>> authFuture = FutureUtils.runWithRetry(
                        () -> AuthenticatorFactory.authenticate(integrationAuth, getContext(), threadPool),
                        retryPolicy, threadPool.getExecutorService());
                //
                final CompletableFuture<Either<BillingResult, AuthPayload.WithNewToken>> authFutureMappedLeft =
                        FutureUtils.mapLeft(authFuture,
                                v -> {
                                    // Once all retries have failed, the error is passed on
                                    // unchanged. The state is also put back to Connected on the
                                    // main thread, so the next call starts a fresh first
                                    // authentication instead of joining this failed future.
                                    Logger.errorD("Authentication failed: "+v);
                                    scheduleOnMainThread(() -> {
                                        // The instanceof check keeps a Closed state, set by
                                        // endConnection in the meantime, from being overwritten
                                        // with Connected.
                                        if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                            setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                                        }
                                    });
                                    return v;
                                },
                                threadPool.getExecutorService());
                //
                //region Create an event manager
                final PrivonorEventManager eventManager;
                final PrivonorPurchaseManager purchaseManager;
                // Choice of purchase discovery: with an events configuration, purchases arrive
                // through the event manager; without one, they are fetched page by page from the
                // inventory.
                final Optional<Config.Integration.Privonor.Events> eventsConf = Optional.ofNullable(integration.getEvents());
                if (eventsConf.isPresent()) {
                    // Event-driven setup. One event manager is shared by the new state and the
                    // purchase manager. The purchase manager forwards each purchase it finds to
                    // onPurchasesUpdated as a one-item list with OK, on the main thread, and only
                    // logs purchase errors.
                    final Config.Integration.Privonor.Events eventsConfVal = eventsConf.get();
                    // Logs each query period in milliseconds, or "off" when unset. A max tick
                    // count of zero or less is printed as n/a instead of its number.
                    Logger.debug("Created an event manager:\n\tDefaultQueryPeriod=%s\n\tQueryPeriodWhenExpecting=%s" +
                                    "\n\tHandleExternalFreePurchases=%s\n\tHasCustomListener=%s",
                            eventsConfVal.getDefaultQueryPeriod() != null ? eventsConfVal.getDefaultQueryPeriod().getPeriodMillis()+"ms" : "off",
                            eventsConfVal.getQueryProfileIfExpectingPurchases() != null
                                    ? StringUtils.format("%dms (timeout=%dms max_tick_count=%s)",
                                    eventsConfVal.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                                    eventsConfVal.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                                    eventsConfVal.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0L ? eventsConfVal.getQueryProfileIfExpectingPurchases().getMaxTickCount() : "n/a")
                                    : "off",
                            eventsConfVal.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
                            eventsConfVal.getEventListener() != null);
                    //
                    eventManager = new PrivonorEventManager(getConfig().getCommon(), focusMonitor, threadPool);
                    // A default query period installs an infinite query profile for the whole
                    // session. Without a default period, no profile is applied at this point.
                    if (eventsConfVal.getDefaultQueryPeriod() != null) {
                        // Fixed internal tag under which the default profile is registered with
                        // the event manager.
                        final String DEFAULT_QUERY_PROFILE_TAG = "__internal_default_query_profile__";
                        eventManager.applyQueryProfile(DEFAULT_QUERY_PROFILE_TAG,
                                EventQueryProfile.createInfinite(eventsConfVal.getDefaultQueryPeriod()));
                    }
                    //
                    purchaseManager = new PrivonorPurchaseManagerEvents(eventsConfVal, eventManager,
                            v -> v.voidFold(Logger::error,
                                    purchase -> MainThreadScheduler.schedule(() ->
                                            getListener().onPurchasesUpdated(BillingResultHelper.OK, Collections.singletonList(purchase)))));
                    //
                    if (eventsConfVal.getEventListener() != null) {
                        // The app listener's answer decides how each event is handled: a true
                        // result is reported as ListenerResult.CONSUME, and any other result
                        // leaves the event without a listener result.
                        eventManager.addListener(event -> OptionalUtils.of(eventsConfVal.getEventListener().onEvent(event), () -> PrivonorEventManager.ListenerResult.CONSUME));
                    }
                } else {
                    // No event manager exists in this mode, so the event start in
                    // internalAuthDispatchLeft and the event-manager shutdown in endConnection are
                    // skipped.
                    eventManager = null;
                    // The inventory purchase manager reads 50 purchases per page. Before each page
                    // it calls checkIfAuthenticatedForPagedFetcher with the state read at that
                    // moment, so paging stops once the client leaves the authenticated states.
                    purchaseManager = new PrivonorPurchaseManagerInventory(50,
                            (offs, limit, logTag) -> checkIfAuthenticatedForPagedFetcher(offs, limit, getBillingConnectionStateInternal(), logTag)
                    );
                }
                Logger.debug("Purchase query manager: "+purchaseManager.getClass().getSimpleName());
                //endregion
                //
                authDispatchResult = Either.right(
                        new BillingConnectionStatePrivonor.Authenticated(
                                c,
                                authFutureMappedLeft.thenApply(e -> e.<AuthPayload>mapRight(v -> v)),
                                eventManager,
                                purchaseManager,
                                new PrivonorStoreManager(integration.getAuthentication().getProjectId()))
                );
            } else if (internalState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                // Already authenticated, so no new managers are created; the existing event,
                // purchase and store managers are carried over into any re-authenticated state.
                final BillingConnectionStatePrivonor.IAuthenticated a = (BillingConnectionStatePrivonor.IAuthenticated) internalState;
                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");
                final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = a.getAuthFuture();
                // A still-pending future is shared unchanged (left, no state change). A finished
                // one is chained into a re-authentication with the existing token, but only if it
                // succeeded; a finished failure passes through flatMapRight untouched. The
                // re-authenticated state then goes through the same initialization wrapping as a
                // first authentication.
                authDispatchResult = authFuture.isDone()
                        ? Either.right(a.withAuthFutureI(
                                FutureUtils.flatMapRight(
                                        authFuture,
                                        v -> FutureUtils.runWithRetry(
                                                () -> v.authenticatorWithToken.reauthenticate(getContext(), threadPool),
                                                retryPolicy, threadPool.getExecutorService()),
                                        threadPool.getExecutorService()
                                )))
                        : Either.left(authFuture);
            } else {
                // Any other state, such as Disconnected, Connecting or Closed, gives an
                // already-completed wrong-state failure that names Connected as the required
                // state.
                final BillingResult e = BillingResult.forWrongState("Authentication", BillingConnectionStatePrivonor.Connected.getStaticName(), internalState);
                authDispatchResult = Either.left(FutureUtils.completedAsLeft(e));
            }
            //
            final Function<BillingConnectionStatePrivonor.IAuthenticated, CompletableFuture<Either<BillingResult, AuthPayload>>>
                    internalAuthDispatchLeft = internal -> {
                // Wraps the auth future of a new state. When the payload carries a new token,
                // subsystems are initialized, the store manager receives the token and the event
                // manager, if any, is started. A failure in any of these turns the whole result
                // into a failure. Payloads of any other type pass straight through. The wrapped
                // state is stored and its future returned, so later callers wait for
                // initialization and not just for the token.
                final BillingConnectionStatePrivonor.IAuthenticated newInternal = internal.withAuthFutureI(
                        FutureUtils.map(
                                internal.getAuthFuture(),
                                v -> {
                                    final Either<BillingResult, AuthPayload> ret =
                                            v.flatMapRight(
                                                    authPayload -> {
                                                        if (authPayload instanceof AuthPayload.WithNewToken) {
                                                            final Either<BillingResult, AuthPayload> initRet =
                                                                    initPrivonor((AuthPayload.WithNewToken) authPayload,
                                                                            integrationAuth.getProjectId(),
                                                                            getConfig().getAnalytics(),
                                                                            stopwatchScheduler != null
                                                                                    ? sw0 -> sw0.stop("[Authentication] Initialized Privonor", v1 -> Logger.verbose(v1))
                                                                                    : null);
                                                            // Runs before initRet is examined, so the store
                                                            // manager receives the token even when initPrivonor
                                                            // failed.
                                                            internal.getStoreManager().updateAuthToken(authPayload.authenticatorWithToken.authToken);
                                                            // The event manager is started only after
                                                            // initialization succeeded, and an absent manager
                                                            // counts as success. The value kept on success is
                                                            // the auth payload itself, so callers can read the
                                                            // token from it.
                                                            return initRet.flatMapRight(
                                                                    (AuthPayload result) -> OptionalUtils.fold(
                                                                            internal.getEventManager(),
                                                                            manager -> manager.start(
                                                                                    integrationAuth.getProjectId(),
                                                                                    result.authenticatorWithToken.authToken).mapLeft(Error::toBillingResult),
                                                                            () -> Either.<BillingResult>rightUnit()
                                                                    ).mapRight(v1 -> result));
                                                        }
                                                        return Either.right(authPayload);
                                                    });
                                    return ret;
                                },
                                threadPool.getExecutorService()
                        ));
                //
                setBillingConnectionState(newInternal);
                return newInternal.getAuthFuture();
            };
            //
            final CompletableFuture<Either<BillingResult, AuthPayload>> ret = authDispatchResult.getLeftOr(internalAuthDispatchLeft);
            if (stopwatchScheduler != null) {
                // The stopwatch is handed over only after completion, so the measured time covers
                // authentication plus initialization. Example: a call that joins a pending future
                // times only its own wait.
                return FutureUtils.map(ret, v -> {
                    stopwatchScheduler.accept(sw);
                    return v;
                }, threadPool.getExecutorService());
            }
            return ret;
        }
    }

    /**
     * Stop predicate for paged fetchers, where true means stop. The decision rests only on whether
     * the given state is still authenticated; offset and limit do not take part.
     */
    private static boolean checkIfAuthenticatedForPagedFetcher(int offset, int limit,
                                                               IBillingConnectionStatePrivonor currentState,
                                                               String logTag) {
        if (!currentState.isAuthenticated()) {
            Logger.verbose("[%s] Stopping the fetching process due to the connection state not being '%s' anymore", logTag, BillingConnectionStatePrivonor.Authenticated.getStaticName());
            return true;
        }
        return false;
    }

    //==============================================================================================
    // Utils
    //==============================================================================================
    private static CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>>
    checkInvoiceStatusAsync(final AccessToken accessToken,
                            final Long expectedInvoiceId,
                            final boolean sandboxEnabled,
                            AsyncRetryScheduler.RetryPolicy retryPolicyArg,
                            AsyncRetryScheduler.Canceller canceller,
                            final Supplier<BillingResult> buildFinalExhaustedAttemptsError,
                            final ThreadPool threadPool) {
        //
        Logger.debug("Requesting invoice status (access_token=%s expected_invoice_id=%s)..", accessToken.getToken(),
                Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
        // Polls the order status for an access token until an invoice reaches a final state,
        // meaning canceled or a finished status, retrying per the policy while none has. A null
        // policy falls back to the default profile. A failed status request ends polling at once
        // without a retry. Running out of attempts yields the caller's error if one was supplied,
        // else a generic one. On success, the right side is the final invoice.
        final AsyncRetryScheduler.RetryPolicy retryPolicy = retryPolicyArg == null ? AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.getDefault()) : retryPolicyArg;
        // Last seen non-final status and how many times in a row it was received
        final AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> lastStatusRef = new AtomicReference<>();
        //
        return FutureUtils.map(
                AsyncRetryScheduler.run(
                        retryPolicy.withOnExhausted(() -> {
                            // Runs once all attempts are used without seeing a final status, which
                            // is logged as a warning before the error is built.
                            Logger.warnD("Were unable to get a final invoice status after multiple attempts, the order was either unexpectedly canceled or got stuck in processing (access_token=%s expected_invoice_id=%s)",
                                    accessToken.getToken(),
                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                            // A null supplier falls back to a generic exhausted-attempts error
                            // that names the token.
                            return OptionalUtils.fold(Optional.ofNullable(buildFinalExhaustedAttemptsError),
                                    Supplier::get,
                                    () -> Error.of("Exhausted all attempts to query actual invoice status (token=%s)", accessToken.getToken()).toBillingResult());
                        }),
                        canceller,
                        () -> {
                            // Each attempt makes exactly one status request to the server.
                            Logger.debug("Trying to acquire invoice status (access_token=%s expected_invoice_id=%s)",
                                    accessToken.getToken(),
                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                            // A request failure is turned into a terminate action, so the
                            // scheduler stops immediately instead of spending retries on it. A
                            // response is mapped either to the final invoice or to a try-again
                            // action.
                            return FutureUtils.fold(
                                    Server.getOrderStatusAsync(accessToken, sandboxEnabled, threadPool.getExecutorService()),
                                    v -> Either.left(AsyncRetryScheduler.Action.forTerminate(Error.of("Failed to fetch invoice status (access_token=%s expected_invoice_id=%s): '%s'",
                                            accessToken.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"), v))),
                                    v -> {
                                        // An empty invoice list means the order has been canceled
                                        final List<Server.OrderStatusInfo.Invoice> invoices = !v.getInvoices().isEmpty() ? v.getInvoices()
                                                : List.of(new Server.OrderStatusInfo.Invoice(InvoicesDataResponse.Status.CANCELED, -1L, null));
                                        // Picks the first invoice whose status is CANCELED or a
                                        // finished status. If there is none and the list is not
                                        // empty, the last invoice's status is recorded together
                                        // with a count of consecutive repeats: the same status as
                                        // last time adds 1, a different status resets to 0.
                                        // Example: statuses A, A, then B give counts 0, 1, 0.
                                        final Function<List<Server.OrderStatusInfo.Invoice>, Optional<Server.OrderStatusInfo.Invoice>> findFinalInvoice =
                                                invoicesArg -> OptionalUtils.or(
                                                        invoicesArg.stream().filter(invoice0 -> invoice0.getStatus() == InvoicesDataResponse.Status.CANCELED || invoice0.getStatus().isFinishedStatus()).findFirst(),
                                                        () -> {
                                                            if (invoicesArg.isEmpty()) return Optional.empty(); // no invoice has the expected ID (yet)
                                                            final InvoicesDataResponse.Status curStatus = invoicesArg.get(invoicesArg.size() - 1).getStatus();
                                                            final Pair<InvoicesDataResponse.Status, Integer> prevStatus = lastStatusRef.get();
                                                            Logger.debug("Received invoice status: %s (token=%s)", curStatus, accessToken.getToken());
                                                            if (prevStatus != null && prevStatus.first == curStatus) {
                                                                lastStatusRef.set(Pair.create(curStatus, prevStatus.second + 1));
                                                            } else {
                                                                lastStatusRef.set(Pair.create(curStatus, 0));
                                                            }
                                                            return Optional.empty();
                                                        }
                                                );
                                        // With an expected invoice ID, only invoices carrying that
                                        // ID are considered; otherwise every invoice is. The
                                        // synthetic canceled invoice has ID -1, so when an ID is
                                        // expected, an empty server list is filtered away and
                                        // leads to another attempt rather than an immediate
                                        // cancellation.
                                        final Optional<Server.OrderStatusInfo.Invoice> invoice = findFinalInvoice.apply(
                                                expectedInvoiceId != null
                                                        ? invoices.stream().filter(invoice0 -> invoice0.getInvoiceId() == expectedInvoiceId).collect(Collectors.toList())
                                                        : invoices
                                        );
                                        // An absent invoice becomes a try-again action below, so
                                        // the scheduler waits and polls again within the policy's
                                        // limits.
                                        if (!invoice.isPresent()) {
                                            Logger.debug("Waiting on a definitive invoice status, will attempt to query the status again (token=%s last_known_status=%s)",
                                                    accessToken.getToken(),
                                                    Optional.ofNullable(lastStatusRef.get()).map(v1 -> v1.first.toString()).orElse("n/a")
                                            );
                                        }
                                        //
                                        return Either.ofOptional(invoice, AsyncRetryScheduler.Action::forTryAgain);
                                    },
                                    threadPool.getExecutorService());
                        }
                ),
                v -> v
                        .mapLeft(AsyncRetryScheduler.Failure::toBillingResult)
                        .mapRight(v2 -> {
                            // Both terminated and exhausted failures are converted to
                            // BillingResults. A completed order ID of -1 in this log line means
                            // the invoice has none.
                            Logger.debug("Received an invoice status: '%s' (completed_order_id=%d invoice_id=%d expected_invoice_id=%s)",
                                    v2.getStatus(),
                                    v2.getCompletedOrderId().orElse(-1L),
                                    v2.getInvoiceId(),
                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                            return v2;
                        }),
                threadPool.getExecutorService());
    }

    /**
     * Confirms the outcome of a billing flow for a created order by polling its invoice status,
     * then turns that status into purchases or an error. queryPurchaseFailReason decides whether a
     * non-success is reported as ERROR (true) or USER_CANCELED (false), and the same rule applies
     * when polling gives up.
     */
    private static CompletableFuture<Either<BillingResult, List<Purchase>>>
    checkOrderStatusAsync(OrderInfo orderInfo,
                          Long expectedInvoiceId,
                          boolean sandboxEnabled,
                          boolean queryPurchaseFailReason,
                          AsyncRetryScheduler.RetryPolicy retryPolicyArg,
                          AsyncRetryScheduler.Canceller canceller,
                          final ThreadPool threadPool) {
        Logger.debug("Requesting order status (order_id=%d sku=%s)..", orderInfo.orderId, orderInfo.skuNe);
        // Error used when polling runs out of attempts. Its code follows the same ERROR or
        // USER_CANCELED rule as the other non-success outcomes.
        final Supplier<BillingResult> buildFinalExhaustedAttemptsError = () ->
                Error.of("Payment flow has failed because order status couldn't be queried (order_id=%s sku=%s)", orderInfo.orderId, orderInfo.skuNe)
                        .toBillingResult(queryPurchaseFailReason ? BillingClient.BillingResponseCode.ERROR : BillingClient.BillingResponseCode.USER_CANCELED);
        //
        final CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>> statusQuery = checkInvoiceStatusAsync(
                orderInfo.accessToken, expectedInvoiceId, sandboxEnabled, retryPolicyArg,
                canceller, buildFinalExhaustedAttemptsError, threadPool);
        //
        final CompletableFuture<Either<BillingResult, List<Purchase>>> statusQueryMapped = FutureUtils.map(
                statusQuery,
                v -> v.flatMapRight(
                        (Server.OrderStatusInfo.Invoice v2) -> {
                            Logger.debug("Received an order status from the server: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                                    v2.getStatus(), orderInfo.orderId, v2.getCompletedOrderId().orElse(-1L), orderInfo.skuNe, v2.getInvoiceId());
                            final Either<BillingResult, List<Purchase>> ret;
                            // DONE builds the purchase from the order and invoice IDs. For any
                            // other status: when queryPurchaseFailReason is off, or the invoice is
                            // the synthetic one with ID -1 that stands for an empty server list,
                            // the flow counts as user-canceled; otherwise it is an ERROR naming
                            // the status. Example: status CANCELED on invoice 42 with the flag on
                            // gives ERROR.
                            if (v2.getStatus() == InvoicesDataResponse.Status.DONE) {
                                ret = createBillingFlowResult(orderInfo, v2.getInvoiceId());
                            } else if (!queryPurchaseFailReason || v2.getInvoiceId() == -1L) {
                                final BillingResult e = Error.of("Payment flow has been canceled (order_id=%d sku=%s)", orderInfo.orderId, orderInfo.skuNe)
                                        .toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
                                ret = Either.left(e);
                            } else {
                                final Error e = Error.of("Payment flow has failed (order_id=%d sku=%s status=%s)", orderInfo.orderId, orderInfo.skuNe, v2.getStatus());
                                ret = Either.left(e.toBillingResult(BillingClient.BillingResponseCode.ERROR));
                            }
                            return ret;
                        })
                .mapLeft(v2 -> { Logger.debug(v2.toString()); return v2; }),
                threadPool.getExecutorService());
        return statusQueryMapped;
    }

    /**
     * Builds the single purchase for a completed flow, signed with a signature derived from the
     * invoice and order IDs. A null signature, or an exception anywhere in creation, becomes a
     * generic failure that does not carry the exception. Used by checkOrderStatusAsync, by the
     * purchase manager's completeBillingFlow and by the token flow.
     */
    private static Either<BillingResult, List<Purchase>> createBillingFlowResult(final OrderInfo orderInfo, final long invoiceId) {
        Either<BillingResult, List<Purchase>> ret;
        try {
            final UUID signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
            if (signature != null) {
                ret = Purchase.createForPrivonor(orderInfo.skuNe, signature, invoiceId, orderInfo.orderId,
                        orderInfo.developerPayload, orderInfo.externalTransactionId, orderInfo.obfuscatedAccountId,
                        orderInfo.obfuscatedProfileId, null, null)
                        .mapRight(Collections::singletonList);
            } else {
                ret = Either.left(
                        Error.of("Failed to generate a signature for a payment result (sku=%s invoice_id=%d order_id=%d)",
                                        orderInfo.skuNe, invoiceId, orderInfo.orderId)
                                .toBillingResult());
            }
        } catch (Exception e) {
            ret = Either.left(Error.of("Failed to create a payment result (sku=%s)", orderInfo.skuNe)
                    .toBillingResult());
        }
        return ret;
    }

    /**
     * Creates one store order for the product and completes with the OrderInfo needed to open
     * payment. The work runs on the executor, and the returned future is completed by hand from
     * the store call's callbacks. The payment options sent with the order combine locale, UI
     * theme, redirect setup, browser type and any custom parameters.
     */
    private static CompletableFuture<Either<BillingResult, OrderInfo>>
    createOrderAsync(final BillingFlowParams billingFlowParams,
                     final BillingFlowParams.ProductDetailsParams productDetailsParams,
                     final Context context,
                     final AuthenticatorWithToken authenticatorWithToken,
                     final ConfigWithoutIntegration.Common common,
                     final ConfigWithoutIntegration.Payments payments,
                     final ConfigWithoutIntegration.Payments.Activity actualPaymentActivity,
                     final PrivonorStoreManager storeManager,
                     final ThreadPool threadPool,
                     final String paymentsRedirectNonce,
                     final Consumer<StartStopWatch> stopwatchScheduler) {
        // The stopwatch measures from this call until the store confirms the order, not including
        // any later payment steps.
        final StartStopWatch sw = stopwatchScheduler != null ? new StartStopWatch() : null;
        final CompletableFuture<Either<BillingResult, OrderInfo>> ret = new CompletableFuture<>();
        //
        final ProductDetails productDetails = productDetailsParams.getProductDetails();
        // Option building runs off the calling thread because locale lookup, install-source
        // detection and the store request are done here.
        CompletableFuture.runAsync(
                () -> {
                    Logger.debug("Started creating an order for a product (sku=%s)",
                            productDetails.getProductId());
                    //
                    //region Configure PayStation redirects
                    final Uri.Builder redir = Uri.parse(OptionalUtils.fold(
                            Optional.ofNullable(payments.getRedirectUrl()),
                            v -> v,
                            () -> "app://xpayment."+context.getPackageName())).buildUpon();
                    if (payments.getRedirectUrl() == null) {
                        redir.appendQueryParameter("__xrn", paymentsRedirectNonce);
                    }
                    final String redirStr = redir.build().toString();
                    Logger.debug("Payments redirect URL: "+redirStr);
                    //endregion
                    //
                    //region Configure PayStation
                    final Optional<LocaleInfo> finalAppropriateLocale = OptionalUtils.or(
                            common.getLocaleOverride(),
                            () -> OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault));
                    // Locale choice: the override if set, else the device locale when fallback is
                    // enabled, else none. With no locale, currency, language and country are all
                    // sent as null. A locale without a currency code also gives a null currency.
                    final String currencyCode = finalAppropriateLocale
                            .flatMap(v -> v.getCurrencyCode().map(NonEmptyString::getString))
                            .orElse(null);
                    final String language = finalAppropriateLocale
                            .map(v -> v.getLocale().getLanguage())
                            .orElse(null);
                    final String country = finalAppropriateLocale
                            .map(v -> v.getLocale().getCountry())
                            .orElse(null);
                    Logger.debug("PayStation settings:\n" +
                            "   -> CurrencyCode: %s\n" +
                            "   -> Language: %s",
                            NonEmptyString.of(currencyCode).map(NonEmptyString::toString).orElse("n/a"),
                            NonEmptyString.of(language).map(NonEmptyString::toString).orElse("n/a"));
                    // Shared default settings; each value this order does not override is copied
                    // from them into new settings objects below.
                    final UiProjectSetting ui = DefaultInstances.UiProjectSettings.INSTANCE;
                    final MobileSettings mobile = DefaultInstances.MobileSettings.INSTANCE;
                    final UiMobileProjectSettingHeader mobileHeader = DefaultInstances.UiMobileProjectSettingHeader.INSTANCE;
                    final UiDesktopProjectSettingHeader desktopHeader = DefaultInstances.UiDesktopProjectSettingHeader.INSTANCE;
                    // A missing theme falls back to the theme default, whose size and style are
                    // then used only where they are non-null.
                    final ConfigWithoutIntegration.Payments.Theme theme = Optional.ofNullable(payments.getTheme()).orElseGet(ConfigWithoutIntegration.Payments.Theme::getDefault);
                    // Each optional billing field is wrapped so that only present values become
                    // custom parameters below; any present field also decides whether custom
                    // parameters are sent at all.
                    final Optional<NonEmptyString> appropriateUserId = NonEmptyString.of(payments.getCustomUserId());
                    final Optional<NonEmptyString> appropriateDevPayload = NonEmptyString.of(billingFlowParams.developerPayload);
                    final Optional<NonEmptyString> appropriateObfuscatedAccountId = NonEmptyString.of(billingFlowParams.obfuscatedAccountId);
                    final Optional<NonEmptyString> appropriateObfuscatedProfileId = NonEmptyString.of(billingFlowParams.obfuscatedProfileId);
                    final Optional<Integer> appropriatePaymentMethodId = Optional.ofNullable(billingFlowParams.paymentMethodId);
                    final Optional<NonEmptyString> appropriateExternalTransactionId = NonEmptyString.of(billingFlowParams.externalTransactionId);
                    // An unparsable tracking ID is logged and dropped, because the null returned
                    // from the catch is filtered out. The order is still created without it.
                    final Optional<TrackingId> appropriateTrackingId = NonEmptyString.of(billingFlowParams.trackingId)
                            .map((NonEmptyString id) -> {
                                try {
                                    return TrackingId.parse(id.getString());
                                } catch (Exception e) {
                                    Logger.error(Error.of("Invalid tracking ID (id=%s):\n  %s", id, e.getMessage()));
                                    return null;
                                }
                            })
                            .filter(Objects::nonNull);
                    // The supplier is called only when at least one of the six fields is present,
                    // so an order without any of them carries no custom parameters object at all.
                    final Supplier<CustomParameters> getCustomParams = () -> {
                        final CustomParameters.Builder builder = new CustomParameters.Builder();
                        appropriateUserId.ifPresent(id -> builder.addParam(CustomParams.CUSTOM_USER_ID, new CustomParameters.Value.String(id.getString())));
                        appropriateDevPayload.ifPresent(dp -> builder.addParam(CustomParams.CUSTOM_PAYLOAD, new CustomParameters.Value.String(dp.getString())));
                        appropriateObfuscatedAccountId.ifPresent(id -> builder.addParam(CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID, new CustomParameters.Value.String(id.getString())));
                        appropriateObfuscatedProfileId.ifPresent(id -> builder.addParam(CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID, new CustomParameters.Value.String(id.getString())));
                        appropriateExternalTransactionId.ifPresent(id -> builder.addParam(CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID, new CustomParameters.Value.String(id.getString())));
                        appropriateTrackingId.ifPresent(id -> builder.addParam(CustomParams.CUSTOM_TRACKING_ID, new CustomParameters.Value.String(id.getValue())));
                        return builder.build();
                    };
                    //
                    final MobileSettings mobile0 = new MobileSettings(
                            mobile.getMode(),
                            new UiMobileProjectSettingHeader(
                                    OptionalUtils.fold(
                                            Optional.ofNullable(payments.getCloseButton()),
                                            ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                                            () -> !Optional.ofNullable(payments.getActivity()).filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs).isPresent()),
                                    mobileHeader.getCloseButtonIcon()
                            ),
                            mobile.getFooter());
                    // The mobile header built just above keeps the default close icon. Its close
                    // button follows the configuration when set; when unset, it is shown unless
                    // the payment activity is custom tabs. For desktop, when show-logo is set, the
                    // default header is copied with that flag as its logo value; otherwise the UI
                    // defaults' desktop settings are used.
                    final DesktopSettings desktop = Optional.ofNullable(payments.isShowLogoEnabled()).map(val
                            -> new DesktopSettings(
                            new UiDesktopProjectSettingHeader(
                                    desktopHeader.isVisible(),
                                    val,
                                    desktopHeader.getVisibleName(),
                                    desktopHeader.getVisiblePurchase(),
                                    desktopHeader.getType(),
                                    desktopHeader.getCloseButton(),
                                    desktopHeader.getCloseButtonIcon()
                            ))).orElseGet(ui::getDesktop);
                    // Theme size and style replace the UI defaults only when non-null. Version,
                    // licence URL, mode, user account and the quick-payment button always come
                    // from the defaults.
                    final UiProjectSetting ui0 = new UiProjectSetting(
                            Optional.ofNullable(theme.getSize()).map(ConfigWithoutIntegration.Payments.Theme::sizeToString).orElseGet(ui::getSize),
                            Optional.ofNullable(theme.getStyle()).map(ConfigWithoutIntegration.Payments.Theme.Style::toString).orElse(ui.getTheme()),
                            ui.getVersion(),
                            desktop,
                            mobile0,
                            ui.getLicenseUrl(),
                            ui.getMode(),
                            ui.getUserAccount(),
                            ui.getGpQuickPaymentButton()
                    );
                    // A missing redirect condition and a missing redirect timeout both default to
                    // 3; the condition number is converted to text by the config class before
                    // sending.
                    final SettingsRedirectPolicy redirCfg = new SettingsRedirectPolicy(
                            ConfigWithoutIntegration.Payments.redirectConditionToString(Optional.ofNullable(payments.getRedirectCondition()).orElse(3)),
                            Optional.ofNullable(payments.getRedirectTimeoutSecs()).orElse(3),
                            "any",
                            Optional.ofNullable(payments.getRedirectButtonText()).orElse(null)
                    );
                    // The external transaction token is optional. It goes both into the SDK token
                    // settings and into the createOrderBySkuAsync call itself.
                    final Optional<String> appropriateExternalTransactionToken = Optional.ofNullable(billingFlowParams.externalTransactionToken);
                    // The four branches of the fold map the chosen payment activity to the browser
                    // type reported in the token settings: external, web view, custom tabs or
                    // trusted web activity.
                    final BrowserType actualTransactionBrowserTypeStore = actualPaymentActivity.fold(
                            () -> BrowserType.EXTERNAL,
                            () -> BrowserType.WEB_VIEW,
                            () -> BrowserType.CUSTOM_TABS,
                            v -> BrowserType.TRUSTED_WEB_ACTIVITY);
                    final SDKTokenSettings sdkTokenSettings = new SDKTokenSettings(appropriateExternalTransactionToken.orElse(null), actualTransactionBrowserTypeStore);
                    Logger.debug("BrowserType: %s (activity=%s)", actualTransactionBrowserTypeStore, actualPaymentActivity);
                    // The buy-button solution is sent only when enabled in the config; the payment
                    // method ID and the external transaction ID may be null here.
                    final PaymentProjectSettings payments0 = new PaymentProjectSettings(
                            ui0, appropriatePaymentMethodId.orElse(null),
                            redirStr, redirCfg,
                            billingFlowParams.externalTransactionId,
                            payments.isBuyButtonSolutionEnabled() ? Solution.BuyButton.INSTANCE : null,
                            sdkTokenSettings,
                            payments.isEmailCollectionConsentOptInEnabled());
                    // Install source detection may return null; it is then logged as n/a and sent
                    // as null.
                    final InstallSource installSource = InstallSource.detect(context);
                    Logger.debug("InstallSource: "+Optional.ofNullable(installSource).map(InstallSource::toString).orElse("n/a"));
                    // Custom parameters are attached only when at least one optional field is
                    // present. The tracking ID is also sent on its own as a separate option.
                    final PaymentOptions paymentOptions = new PaymentOptions(currencyCode, language, country,
                            common.isSandboxEnabled(), payments0,
                            OptionalUtils.of(
                                    appropriateUserId.isPresent() || appropriateDevPayload.isPresent()
                                            || appropriateObfuscatedAccountId.isPresent() || appropriateObfuscatedProfileId.isPresent()
                                            || appropriateExternalTransactionId.isPresent() || appropriateTrackingId.isPresent(),
                                    getCustomParams).orElse(null),
                            appropriateTrackingId.orElse(null),
                            installSource
                    );
                    //endregion
                    //
                    //region Create the order with Store
                    FutureUtils.voidFold(
                            storeManager.createOrderBySkuAsync(
                                    productDetails.getProductId(), paymentOptions, 1L, appropriateExternalTransactionToken.orElse(null)),
                            v -> {
                                // When the store error message contains a fixed marker, a hint
                                // about the external transaction ID setting is added to the logged
                                // error. The failure given to the caller does not include that
                                // hint.
                                final Optional<String> shouldHaveUsedEti = Optional.of(v.message).flatMap(msg -> OptionalUtils.of(
                                        msg.contains("[0401-2000]"),
                                        () -> StringUtils.format(
                                                "This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID` setting enabled in the Publisher Account, but you're not specifying the ID via `%s.%s`, see https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id for more information",
                                                "BillingFlowParams", BillingFlowParams.ProductDetailsParams.class.getSimpleName())
                                ));
                                //
                                Logger.error("Failed to create an order on Privonor (sku=%s): %s%s",
                                        productDetails.getProductId(), v, shouldHaveUsedEti.map(v1 -> " ("+v1+")").orElse(""));
                                FutureUtils.completeAsLeft(ret, Error.of("Failed to create order for an item (sku=%s): %s",
                                        productDetails.getProductId(), v)
                                        .toBillingResult());
                            },
                            orderResponse -> {
                                // The order was requested with quantity 1. The stopwatch stops
                                // here, before OrderInfo is built. An empty product ID fails with
                                // ITEM_UNAVAILABLE even though the store has already created the
                                // order.
                                Logger.debug("Successfully created an order on Privonor (sku=%s order_id=%d access_token=%s)",
                                        productDetails.getProductId(), orderResponse.getOrderId(), orderResponse.getToken());
                                //
                                if (stopwatchScheduler != null) stopwatchScheduler.accept(sw);
                                //
                                OptionalUtils.voidFold(
                                        NonEmptyString.of(productDetails.getProductId()),
                                        productId -> FutureUtils.completeAsRight(ret, new OrderInfo(
                                                orderResponse.getOrderId(),
                                                new AccessToken(orderResponse.getToken()),
                                                productId,
                                                billingFlowParams.developerPayload,
                                                billingFlowParams.externalTransactionId,
                                                billingFlowParams.obfuscatedAccountId,
                                                billingFlowParams.obfuscatedProfileId,
                                                actualPaymentActivity)),
                                        () -> FutureUtils.completeAsLeft(ret, BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                                                "Product doesn't have a valid SKU specified"))
                                );
                            },
                            threadPool.getExecutorService());
                    //endregion
                },
                threadPool.getExecutorService());
        // Returned at once; it completes only from the store callbacks above, never from the
        // runAsync future itself.
        return ret;
    }

    /**
     * Turns the shared list of fetched items into details for one query, wrapped in a request
     * object that queryProductDetailsAsync caches by signature. A failure of the item fetch passes
     * through unchanged. Many queries can be built on one fetch future, each filtering it for its
     * own products.
     */
    private static QueryProductsDetailsRequest
    createQueryProductsDetailsRequest(final QueryProductDetailsParams params,
                                      final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
                                      final boolean skipNonExistent,
                                      final ThreadPool threadPool,
                                      final Consumer<StartStopWatch> stopwatchScheduler) {
        final StartStopWatch swParser = stopwatchScheduler != null ? new StartStopWatch() : null;
        final CompletableFuture<Either<BillingResult, List<ProductDetails>>> ret =
                FutureUtils.map(
                fetchedVirtualItemsFuture,
                either -> either.flatMapRight(vi -> {
                    // The item listing is built only when debug logging is allowed, since it walks
                    // every fetched item and formats its price.
                    if (Logger.isAllowed(LogLevel.DEBUG)) {
                        Logger.debug("Fetched %d virtual item(s): [\n%s\n]", vi.size(), ListUtils.reduceToString(
                                vi, v -> "    -> sku="+v.getVirtualItem().getSku()+"|type="+v.getVirtualItem().getType()+"|price="+
                                        Optional.ofNullable(v.getVirtualItem().getPrice()).flatMap(
                                                p -> Optional.ofNullable(p.getAmountDecimal()).map(d -> String.valueOf(d)+";"+p.getCurrencyId())
                                        ).orElse("n/a")+"|locale="+v.getLocale().map(Object::toString).orElse("n/a"),
                                "\n"));
                    }
                    // Folds the requested products into one Either. For each product, the first
                    // fetched item with the same SKU is converted and appended; once a step fails,
                    // later steps keep that failure. The combiner merges partial lists from the
                    // parallel stream and keeps the left-most failure. Example: requesting a, b
                    // and c with items only for a and c gives [a, c] and a warning for b when
                    // skipping is on, or ITEM_UNAVAILABLE for b when it is off.
                    final Either<BillingResult, List<ProductDetails>> ret2 =
                            params.getProductList().parallelStream().reduce(
                                    Either.right(Collections.emptyList()),
                                    (Either<BillingResult, List<ProductDetails>> acc,
                                     QueryProductDetailsParams.Product productListEntry)
                                    -> acc.flatMapRight(
                                            acc2 -> vi.parallelStream().filter(v -> TextUtils.equals(v.getVirtualItem().getSku(), productListEntry.getProductId())).findFirst().map(
                                                    vi1 -> ProductDetails.fromFetchedVirtualItem(vi1).mapRight(v -> ListUtils.append(acc2, v))).orElseGet(
                                                        () -> {
                                                            final String aeMsg = StringUtils.format("Requested product (sku=%s) not available", productListEntry.getProductId());
                                                            if (skipNonExistent) { Logger.warn(aeMsg); return Either.right(acc2); }
                                                            else return Either.left(Error.of(aeMsg).toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                                                        }
                                            )
                                    ),
                                    (Either<BillingResult, List<ProductDetails>> acc1,
                                     Either<BillingResult, List<ProductDetails>> acc2)
                                    -> acc1.flatMapRight(v -> acc2.mapRight(v2 -> ListUtils.concat(v, v2)))
                            ).flatMapRight(
                                    v -> {
                                        // A result with no products at all is ITEM_UNAVAILABLE
                                        // listing every requested ID. This happens, for example,
                                        // when all of them are missing and skipping is on.
                                        if (v.isEmpty()) {
                                            return Either.left(Error.of("No requested products could be fetched [%s]",
                                                    ListUtils.reduceToString(params.getProductList(), QueryProductDetailsParams.Product::getProductId))
                                                    .toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                                        }
                                        return Either.right(v);
                                    }
                            );
                    if  (stopwatchScheduler != null) stopwatchScheduler.accept(swParser);
                    return ret2;
                }),
                threadPool.getExecutorService());
        return new QueryProductsDetailsRequest(ret);
    }

    /**
     * Fetches the whole catalogue page by page and tags each item with a locale. shouldBreak is
     * consulted before every page, and true ends the fetch. A failed page request is logged and
     * also ends paging, rather than failing the whole call.
     */
    private static CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>>
    fetchVirtualItemsAsync(int pageSize,
                           final LocaleInfo requestedLocale,
                           final BiFunction<Integer, Integer, Boolean> shouldBreak,
                           final PrivonorStoreManager storeManager,
                           boolean personalized,
                           boolean requestGeoLocale,
                           final ThreadPool threadPool,
                           final Consumer<StartStopWatch> stopwatchScheduler) {
        final StartStopWatch sw = stopwatchScheduler != null ? new StartStopWatch() : null;
        //
        pageSize = Math.max(0, Math.min(pageSize, 50));
        // Only the language and country of the requested locale are sent to the store; with no
        // requested locale both are null.
        final String locale = Optional.ofNullable(requestedLocale).map(v -> v.getLocale().getLanguage()).orElse(null);
        final String countryCode = Optional.ofNullable(requestedLocale).map(v -> v.getLocale().getCountry()).orElse(null);
        Logger.debug("Fetching all virtual items (requested_locale=%s request_geo_locale=%s)", Optional.ofNullable(requestedLocale).map(LocaleInfo::toString).orElse("n/a"), requestGeoLocale);
        final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> ret = FutureUtils.map(
                PagedFetcher.fetch(
                    pageSize,
                    threadPool.getExecutorService(),
                    (offset, limit) -> {
                        // Breaking produces a finished result with no new items, so pages already
                        // fetched are kept.
                        if (shouldBreak.apply(offset, limit)) {
                            return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
                        }
                        return FutureUtils.fold(
                                storeManager.queryVirtualItemsAsync(limit, offset, locale, null, countryCode, requestGeoLocale, personalized),
                                v -> { Logger.errorD(v); return PagedFetcher.FetchResult.forFinished(); },
                                v -> {
                                    // Each item is tagged with the response's geo locale if
                                    // present, else the requested locale, else null.
                                    final List<FetchedVirtualItem> chunk = v.getItems().stream().map(
                                            item -> new FetchedVirtualItem(item, OptionalUtils
                                                    .or(
                                                            Optional.ofNullable(v.getGeoLocale()),
                                                            () -> Optional.ofNullable(requestedLocale).map(LocaleInfo::getLocale))
                                                    .orElse(null))
                                            ).collect(Collectors.toList());
                                    // hasMore asks the pager for another page; otherwise this
                                    // chunk is the last one.
                                    if (v.getHasMore()) {
                                        return PagedFetcher.FetchResult.forContinue(chunk);
                                    }
                                    return PagedFetcher.FetchResult.forFinished(chunk);
                                },
                                threadPool.getExecutorService());
                    }
                ),
                vi -> {
                    // The stopwatch stops when paging ends. An absent result from the pager
                    // becomes ITEM_UNAVAILABLE with a fixed message.
                    if (stopwatchScheduler != null) stopwatchScheduler.accept(sw);
                    return Either.ofOptional(vi, () -> BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No products available"));
                },
                threadPool.getExecutorService());
        return ret;
    }

    //region Billing Connection State-related methods
    private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        return connectionState;
    }

    /**
     * Public read of the same volatile field, taken without the lock, so the value may change
     * right after it is returned.
     */
    @Override
    public IBillingConnectionState getBillingConnectionState() {
        return getBillingConnectionStateInternal();
    }
    //endregion

    //region Low-Level Internal SDK initialization
    private static Either<BillingResult, AuthPayload>
    initPrivonor(final AuthPayload.WithNewToken authPayload, final ProjectId projectId,
               final ConfigWithoutIntegration.Analytics integrationAnalytics,
               final Consumer<StartStopWatch> stopwatchScheduler) {
        // Called for each new-token payload from internalAuthDispatchLeft. It sets analytics tags
        // first, then initializes the inventory module with the project ID and token. An exception
        // from either step becomes a failure, and the stopwatch is not handed over in that case.
        final StartStopWatch sw = stopwatchScheduler != null ? new StartStopWatch() : null;
        //
        final AuthToken authToken = authPayload.authenticatorWithToken.authToken;
        try {
            initPrivonorAnalytics(integrationAnalytics);
            XInventory.init(projectId.value, authToken.getToken());
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to initialize Privonor subsystems").toBillingResult());
        }
        Logger.verbose("Initialized Privonor subsystems.");
        //
        if (stopwatchScheduler != null) stopwatchScheduler.accept(sw);
        //
        return Either.right(authPayload);
    }

    /**
     * Each module keeps its own analytics tags, so the same SDK name, version and engine are
     * written to all four. A missing engine or engine version is sent as an empty string. The
     * SDK name and version are the library's own, from BuildConfig.
     */
    private static void initPrivonorAnalytics(final ConfigWithoutIntegration.Analytics integrationAnalytics) {
        final String gameEngine = Optional.ofNullable(integrationAnalytics.getGameEngine()).orElse("");
        final String gameEngineVersion = Optional.ofNullable(integrationAnalytics.getGameEngineVersion()).orElse("");
        AnalyticsUtils.setSdk(BuildConfig.LIBRARY_NAME);
        AnalyticsUtils.setSdkVersion(BuildConfig.LIBRARY_VERSION);
        AnalyticsUtils.setGameEngine(gameEngine);
        AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.store.util.AnalyticsUtils.setSdk(BuildConfig.LIBRARY_NAME);
        com.privonor.android.store.util.AnalyticsUtils.setSdkVersion(BuildConfig.LIBRARY_VERSION);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.inventory.util.AnalyticsUtils.setSdk(BuildConfig.LIBRARY_NAME);
        com.privonor.android.inventory.util.AnalyticsUtils.setSdkVersion(BuildConfig.LIBRARY_VERSION);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.payments.util.AnalyticsUtils.setSdk(BuildConfig.LIBRARY_NAME);
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion(BuildConfig.LIBRARY_VERSION);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
    }
    //endregion

    private static final class RedirectUrl {
        /**
         * Scheme and host pair. Either part may be null when it comes from a configured URI, so
         * callers set only the non-null parts on the intent builder.
         */
        public RedirectUrl(final String scheme, final String host) {
            this.scheme = scheme;
            this.host = host;
        }

        //
        //region Data
        //

        public final String scheme, host;

        //endregion
    }

    /**
     * The configured URI's scheme and host, or else scheme app with host xpayment. followed by the
     * package name, which matches the default redirect URL that createOrderAsync sends with the
     * order.
     */
    private static RedirectUrl makePaymentRedirectUrl(final Context context, final ConfigWithoutIntegration.Payments payments) {
        return Optional.ofNullable(payments.getRedirectUri())
                .map(uri -> new RedirectUrl(uri.getScheme(), uri.getHost()))
                .orElseGet(() -> new RedirectUrl("app", "xpayment."+context.getPackageName()));
    }

    /**
     * Plain volatile write without a lock. Callers that read and then replace the state hold
     * synchronized(this) themselves, apart from the main-thread writes described at the field.
     */
    private void setBillingConnectionState(final IBillingConnectionStatePrivonor v) {
        connectionState = v;
    }


    //==============================================================================================
    // IBillingClientImpl overrides
    //==============================================================================================

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        // Acknowledgement is not offered by this client: the listener always gets NOT_SUPPORTED,
        // posted to the main thread.
        scheduleOnMainThread(() -> acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
    }

    /**
     * Consumes a purchase. It authenticates, then decodes the purchase token under the lock and
     * hands it to the current purchase manager with the consume retry policy. On success the
     * listener gets OK together with the caller's own purchase token. The result is dropped if the
     * client closed in the meantime.
     */
    @Override
    public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
        // A closed client returns silently, and the listener is never called.
        if (getBillingConnectionStateInternal().isClosed()) return;
        //
        final StartStopWatch sw = getConfig().getCommon().isDebugEnabled() ? new StartStopWatch() : null;
        //
        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                        authenticateAsync(sw != null ? sw0 -> sw0.stop("[Consume] Authenticated", v -> Logger.verbose(v)) : null),
                        v -> {
                            final CompletableFuture<Either<BillingResult, String>> ret;
                            //
                            synchronized (this) {
                                final IBillingConnectionStatePrivonor internalState = getBillingConnectionStateInternal();
                                // The state is read again under the lock after authentication,
                                // since it may have changed while this call was waiting.
                                if (internalState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                    final BillingConnectionStatePrivonor.IAuthenticated a = (BillingConnectionStatePrivonor.IAuthenticated) internalState;
                                    // Parsing can fail with an error or succeed with no token, and
                                    // each case gives its own failure. Only a decoded token
                                    // reaches the purchase manager.
                                    final Either<Error, Optional<DecodedPurchaseTokenPrivonor>> decoded = DecodedPurchaseTokenPrivonor.parse(consumeParams.getPurchaseToken());
                                    ret = decoded.fold(
                                            v2 -> FutureUtils.completedAsLeft(v2.toBillingResult()),
                                            v2 -> OptionalUtils.fold(
                                                    v2,
                                                    v3 -> {
                                                        Logger.debug("[Consume] Decoded a purchase token: (%s)", v3);
                                                        return a.getPurchaseManager().consume(v.authenticatorWithToken.authToken, consumeParams, v3,
                                                                AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(getConfig().getCommon().getRetryPolicies(), RetryPolicies::getConsumePurchasesRetryProfileOverride, RetryProfile::getDefault),
                                                                threadPool, sw != null ? sw0 -> sw0.stop("[Consume] Purchase manager consumption", v4 -> Logger.verbose(v4)) : null);
                                                    },
                                                    () -> FutureUtils.completedAsLeft(Error.of("A valid purchase token is required for consumption").toBillingResult())
                                            )
                                    );
                                } else {
                                    // Wrong-state errors are logged only while the client is not
                                    // closed, so calls that race endConnection stay quiet.
                                    final BillingResult e = BillingResult.forWrongState("Consume", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), internalState);
                                    internalState.ifNotClosed(() -> Logger.errorD(e.toString()));
                                    ret = FutureUtils.completedAsLeft(e);
                                }
                            }
                            //
                            return ret;
                        },
                        threadPool.getExecutorService()
                ),
                v -> {
                    // The Total stopwatch covers the whole call, from entry until the consume
                    // result arrives.
                    if (sw != null) sw.stop("[Consume] Total", v2 -> Logger.verbose(v2));
                    scheduleOnMainThread(() ->
                            getBillingConnectionStateInternal().ifNotClosed(
                                    () ->
                                            v.voidFold(fail -> listener.onConsumeResponse(fail, null),
                                                    token -> listener.onConsumeResponse(BillingResultHelper.OK, consumeParams.getPurchaseToken()))));
                },
                threadPool.getExecutorService());
    }

    /**
     * Moves any live state to Closed, shutting down the event manager first if one exists. The
     * executor is then shut down with shutdownNow outside the lock. A client that is Disconnected
     * or already Closed keeps its state, but its executor is shut down anyway. Closed is final,
     * and startConnection answers SERVICE_DISCONNECTED afterwards.
     */
    @Override
    public void endConnection() {
        final ExecutorService executorService;
        synchronized (this) {
            final IBillingConnectionStatePrivonor currentConnectionState = getBillingConnectionStateInternal();
            if (!currentConnectionState.isClosed() && !currentConnectionState.isDisconnected()) {
                if (currentConnectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                    ((BillingConnectionStatePrivonor.IAuthenticated) currentConnectionState).getEventManager()
                            .ifPresent(PrivonorEventManager::shutdown);
                    Logger.debug("Shutdown the event manager..");
                }
                setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
                Logger.debug("Switched to '"+getBillingConnectionStateInternal()+"'");
            }
            // The executor is fetched under the lock but shut down only after the lock is
            // released.
            executorService = threadPool.getExecutorService();
        }
        executorService.shutdownNow();
    }

    /**
     * Hands out the current token through authenticateAsync, which may start, join or refresh
     * authentication. The callback runs on the main thread; unlike other deliveries here, it is
     * not gated on the client still being open.
     */
    @Override
    public void getAuthenticationToken(final IAuthenticationTokenCallback callback) {
        if (getBillingConnectionStateInternal().isClosed()) return;
        //
        final StartStopWatch sw = getConfig().getCommon().isDebugEnabled() ? new StartStopWatch() : null;
        //
        FutureUtils.ifCompleted(
                authenticateAsync(sw != null ? sw0 -> sw0.stop("[GetAuthenticationToken] Authenticated", v -> Logger.verbose(v)) : null),
                v -> scheduleOnMainThread(() -> v.voidFold(
                        fail -> callback.onAuthenticationTokenReceived(fail, null),
                        ap -> callback.onAuthenticationTokenReceived(BillingResultHelper.OK, ap.authenticatorWithToken.authToken))),
                threadPool.getExecutorService());
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams billingConfigParams, BillingConfigResponseListener listener) {
        // Billing config is not offered: the listener always gets NOT_SUPPORTED with a null
        // config, on the main thread.
        scheduleOnMainThread(() -> listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Answered synchronously from the feature key alone; the connection state is not consulted, so
     * the answer is the same before connecting and after closing.
     */
    @Override
    public BillingResult isFeatureSupported(@BillingClient.FeatureType final String feature) {
        final BillingResult ret;

        // Only PRODUCT_DETAILS reports OK. The other listed keys map to their specific unsupported results,
        // and any unlisted key maps to UNKNOWN_FEATURE.
        switch (feature) {
            case BillingClient.FeatureType.SUBSCRIPTIONS:
                ret = BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
                break;

            case BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE:
                ret = BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
                break;

            case BillingClient.FeatureType.PRODUCT_DETAILS:
                ret = BillingResultHelper.OK;
                break;

            case BillingClient.FeatureType.BILLING_CONFIG:
                ret = BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
                break;

            case BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY:
                ret = BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
                break;

            case BillingClient.FeatureType.IN_APP_MESSAGING:
                ret = BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
                break;

            case BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION:
                ret = BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
                break;

            default:
                ret = BillingResultHelper.UNKNOWN_FEATURE;
                break;
        }

        return ret;
    }

    /**
     * Starts a purchase for exactly one product and returns OK at once; the outcome arrives later
     * through onPurchasesUpdated on the main thread. Steps: authenticate, create the order with
     * retries, open the payment activity through a proxy activity, then read its result and,
     * unless it reported completion, confirm with the server by polling the invoice. Only the
     * input checks and an already-fired canceller give a non-OK return.
     */
    @Override
    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        // `getBillingConnectionStateInternal` is a plain volatile read and doesn't take the lock, same thing applies in #validateAsync and #consumeAsync
        if (getBillingConnectionStateInternal().isClosed()) return BillingResultHelper.SERVICE_DISCONNECTED;
        //
        final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = params.productDetailsParamsList;
        // An empty product list and a list of two or more are both rejected before any work
        // starts.
        if (productDetailsParamsList.isEmpty()) return BillingResultHelper.EMPTY_SKU_LIST;
        if (productDetailsParamsList.size() > 1) return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        //
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
        final StartStopWatch sw = common.isDebugEnabled() ? new StartStopWatch() : null;
        //
        final boolean sandboxEnabled = common.isSandboxEnabled();
        final ProductDetails productDetails = productDetailsParamsList.get(0).getProductDetails();
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            final Optional<ProductDetails.OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsOpt = Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails());
            Logger.debug("[LaunchBillingFlow] Sandbox: %b\n\tSku: %s\n\tPrice: %s\n\tCurrency: %s\n\tPriceMicros: %s",
                    sandboxEnabled,
                    productDetails.getProductId(),
                    oneTimePurchaseOfferDetailsOpt.map(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice).orElse("n/a"),
                    oneTimePurchaseOfferDetailsOpt.map(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode).orElse("n/a"),
                    oneTimePurchaseOfferDetailsOpt.map(ProductDetails.OneTimePurchaseOfferDetails::getFullPriceAmountMicros).map(String::valueOf).orElse("n/a"));
        }
        // Cancellation errors are rebuilt with the SKU in the message before reaching the
        // listener.
        final Supplier<Error> makeUserCanceledError = () -> Error.of("Payment flow has been cancelled (sku=%s)", productDetails.getProductId());
        final BillingFlowCanceller canceller = params.getCanceller();
        // A canceller that has already fired ends the flow synchronously with USER_CANCELED;
        // nothing is authenticated or created.
        if (canceller != null && canceller.isCancelled()) {
            return makeUserCanceledError.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
        }
        // Bridges the caller's canceller to the retry scheduler: cancelling the flow cancels
        // order-creation retries and the later status polling, both of which receive this object.
        // It is null when no canceller was given.
        final AsyncRetryScheduler.Canceller retryPolicyCanceller = Optional.ofNullable(canceller).map(v -> {
            final AsyncRetryScheduler.Canceller retryPolicyCanceller0 = new AsyncRetryScheduler.Canceller();
            canceller.setCallback(retryPolicyCanceller0::cancel);
            return retryPolicyCanceller0;
        }).orElse(null);
        //
        // Tags the payment redirect so that it can be matched back to this flow
        final String paymentsRedirectNonce = UUID.randomUUID().toString();
        //
        final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture =
                authenticateAsync(sw != null ? sw0 -> sw0.stop("[LaunchBillingFlow] Authenticated", v -> Logger.verbose(v)) : null);
        //
        final CompletableFuture<Either<BillingResult, OrderInfo>> orderCreationFuture =
                FutureUtils.flatMapRight(
                        authFuture,
                        v -> {
                            // Read without the lock; order creation needs the store manager of an
                            // authenticated state.
                            final IBillingConnectionStatePrivonor currentConnectionState = getBillingConnectionStateInternal();
                            if (currentConnectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                final BillingConnectionStatePrivonor.IAuthenticated c = (BillingConnectionStatePrivonor.IAuthenticated) currentConnectionState;
                                // The configured payment activity may be adjusted for the
                                // launching activity. The adjusted choice is stored in OrderInfo
                                // and reused when the payment intent is built.
                                final ConfigWithoutIntegration.Payments.Activity actualPaymentActivity = ActivityUtils.adjustForOptimalActivity(activity, payments.getActivity());
                                // Order creation is retried with the create-order policy and can
                                // be stopped through the bridged canceller.
                                return FutureUtils.runWithRetry(
                                        () -> createOrderAsync(
                                                params,
                                                productDetailsParamsList.get(0),
                                                getContext(),
                                                v.authenticatorWithToken,
                                                common,
                                                payments,
                                                actualPaymentActivity,
                                                c.getStoreManager(),
                                                threadPool,
                                                paymentsRedirectNonce,
                                                sw != null ? sw0 -> sw0.stop("[LaunchBillingFlow] Formed an order", v2 -> Logger.verbose(v2)) : null),
                                        AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(common.getRetryPolicies(), RetryPolicies::getCreateOrderRetryProfileOverride, RetryProfile::getDefault),
                                        retryPolicyCanceller, threadPool.getExecutorService()
                                );
                            }
                            // Authentication succeeded but the state has since left the
                            // authenticated states, for example after endConnection.
                            final BillingResult e = BillingResult.forWrongState("LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), currentConnectionState);
                            currentConnectionState.ifNotClosed(() -> Logger.errorD(e.toString()));
                            return FutureUtils.completedAsLeft(e);
                        },
                        threadPool.getExecutorService()
                );
        //
        FutureUtils.ifCompleted(
                orderCreationFuture,
                orderInfoResult -> {
                    // From here until the proxy activity opens, work runs on the main thread.
                    // paymentFuture gathers the final outcome from whichever branch finishes; a
                    // right side holding an empty Optional means no purchase is delivered from
                    // this flow.
                    scheduleOnMainThread(() -> {
                        final CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> paymentFuture = new CompletableFuture<>();
                        final ConfigWithoutIntegration.Payments.EventListeners eventListeners = payments.getEventListeners();
                        //
                        orderInfoResult.voidFold(
                                fail -> FutureUtils.completeAsLeft(paymentFuture, fail),
                                orderInfo -> {
                                    Logger.debug("Created an order for a product (sku=%s order_id=%d access_token=%s)", orderInfo.skuNe, orderInfo.orderId, orderInfo.accessToken);
                                    //
                                    final IBillingConnectionStatePrivonor currentConnectionState = getBillingConnectionStateInternal();
                                    // The state is checked again after order creation, because the
                                    // client may have closed or been reset meanwhile.
                                    if (currentConnectionState.isAuthenticated()) {
                                        final PrivonorPurchaseManager purchaseManager = ((BillingConnectionStatePrivonor.IAuthenticated) currentConnectionState).getPurchaseManager();
                                        // The adapter forwards only load-finished, load-failed and
                                        // load-aborted navigation events to the app's loaded
                                        // listener, on the main thread. It is null when no such
                                        // listener is set. It is added when the proxy opens and
                                        // removed on close or on failure to open.
                                        final NavigationEventManager.IEventListener eventListenersAdapter =
                                                Optional.ofNullable(eventListeners)
                                                        .flatMap(el -> Optional.ofNullable(el.getLoadedListener()))
                                                        .map(cb -> ((NavigationEventManager.IEventListener) event -> {
                                                            if (!(event instanceof NavigationEvent.LoadingFinished || event instanceof NavigationEvent.LoadingFailed || event instanceof NavigationEvent.LoadingAborted)) return;
                                                            scheduleOnMainThread(cb::onLoaded);
                                                        }))
                                                        .orElse(null);
                                        //
                                        try {
                                            // The nonce is registered as tagged before the proxy
                                            // opens and unregistered on every exit: on close, and
                                            // in the catch below.
                                            PaymentFlowRegistry.registerPayment(paymentsRedirectNonce, PaymentFlowRegistry.NonceType.TAGGED);
                                            ProxyActivity.open(
                                                    activity,
                                                    new ProxyActivity.IListener() {
                                                        @Override
                                                        public void onProxyActivityOpened(Activity proxyActivity) {
                                                            Logger.debug("Starting a proxy activity for payment (order_id=%d accessToken=%s activity=%s)",
                                                                    orderInfo.orderId, orderInfo.accessToken, orderInfo.activity);
                                                            //
                                                            Optional.ofNullable(eventListenersAdapter).ifPresent(NavigationEventManager::addListener);
                                                            //
                                                            final XPayments.IntentBuilder pb = XPayments.createIntentBuilder(proxyActivity)
                                                                    .accessToken(orderInfo.accessToken)
                                                                    .isSandbox(sandboxEnabled);
                                                            // Scheme and host are set only when non-null, so a
                                                            // configured URI missing either part leaves that
                                                            // part unset on the builder.
                                                            final RedirectUrl redirectUrl = makePaymentRedirectUrl(proxyActivity, payments);
                                                            if (redirectUrl.scheme != null) pb.setRedirectUriScheme(redirectUrl.scheme);
                                                            if (redirectUrl.host != null) pb.setRedirectUriHost(redirectUrl.host);
                                                            pb.setActivityType(ActivityUtils.convActivityToActivityType(orderInfo.activity));
                                                            pb.setForceSystemBrowser(orderInfo.activity.isSystem());
                                                            // Orientation config: 0 means portrait, 1 means
                                                            // landscape, and any other value or no value means
                                                            // no lock.
                                                            pb.setActivityOrientationLock(
                                                                    Optional.ofNullable(payments.getActivityOrientationLock()).flatMap(
                                                                            o -> {
                                                                                switch (o) {
                                                                                    case 0:
                                                                                        return Optional.of(ActivityOrientationLock.PORTRAIT);
                                                                                    case 1:
                                                                                        return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                                                                    default:
                                                                                        return Optional.<ActivityOrientationLock>empty();
                                                                                }
                                                                            }
                                                                    ).orElse(null));
                                                            pb.setTrustedWebActivityImage(orderInfo.activity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage));
                                                            // Allows the nonce query parameter, which
                                                            // createOrderAsync adds to the default redirect URL,
                                                            // to pass through the payment redirect.
                                                            pb.setAllowedRedirectCustomParams(Collections.singletonList("__xrn"));
                                                            // The request code is what onProxyActivityClosed
                                                            // checks to recognise this activity's result.
                                                            proxyActivity.startActivityForResult(pb.build(), RC_PRIVONOR_PAYMENT);
                                                            //
                                                            if (eventListeners != null) {
                                                                if (eventListeners.getOpenedListener() != null)
                                                                    scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
                                                            }
                                                        }

                                                        @Override
                                                        public void onProxyActivityClosed(ProxyActivity.Result result) {
                                                            // Unregisters the nonce first, so the registry keeps
                                                            // no stale flow whichever branch follows.
                                                            PaymentFlowRegistry.unregisterPayment(paymentsRedirectNonce);
                                                            //
                                                            final AsyncRetryScheduler.RetryPolicy pendingOrderStatusQueryRetryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(common.getRetryPolicies(), RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride, RetryProfile::getDefault);
                                                            //
                                                            boolean shouldCheckStatus = true;
                                                            Long expectedInvoiceId = null;
                                                            // A matching request code with COMPLETED finishes
                                                            // locally through the purchase manager. CANCELLED,
                                                            // an unknown status, an unparsable result or no
                                                            // result at all still check the server. A foreign
                                                            // request code fails at once without checking.
                                                            // Example: CANCELLED carrying invoice 42 polls the
                                                            // server for invoice 42, so a payment that did go
                                                            // through is still found as DONE.
                                                            if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                                                Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)", result.getCode(), result.getData());
                                                                //
                                                                XPayments.Result paymentResultIntermediate;
                                                                try {
                                                                    paymentResultIntermediate = XPayments.Result.fromResultIntent(result.getData());
                                                                } catch (Exception e) {
                                                                    Logger.errorD(
                                                                            e,
                                                                            "Failed to parse the payment activity's result for a billing flow (sku=%s order_id=%d)",
                                                                            orderInfo.skuNe,
                                                                            orderInfo.orderId
                                                                    );
                                                                    paymentResultIntermediate = null;
                                                                }
                                                                final XPayments.Result paymentResult = paymentResultIntermediate;
                                                                //
                                                                if (paymentResult == null) {
                                                                    Logger.debug("Payment activity didn't return any result, will check order status with the server (sku=%s order_id=%d)..",
                                                                            orderInfo.skuNe, orderInfo.orderId);
                                                                } else if (paymentResult.getStatus() == XPayments.Status.COMPLETED) {
                                                                    // completeBillingFlow may return nothing; the future
                                                                    // then completes with an empty Optional and no
                                                                    // purchase is delivered from this flow.
                                                                    final Optional<Either<BillingResult, List<Purchase>>> completeResult = purchaseManager.completeBillingFlow(paymentResult, orderInfo, BillingClientImplPrivonor::createBillingFlowResult);
                                                                    paymentFuture.complete(
                                                                            completeResult.map(lft -> lft.mapRight(Optional::of))
                                                                                    .orElseGet(() -> Either.right(Optional.empty())));
                                                                    Logger.debug("Payment activity has closed with `completed` (sku=%s order_id=%d)", orderInfo.skuNe.toString(), orderInfo.orderId);
                                                                    shouldCheckStatus = false;
                                                                } else if (paymentResult.getStatus() == XPayments.Status.CANCELLED) {
                                                                    // The invoice ID from the result, when present,
                                                                    // narrows the server check to that invoice;
                                                                    // otherwise every invoice of the order is
                                                                    // considered.
                                                                    expectedInvoiceId = MiscUtils.extractInvoiceIdFromResult(paymentResult).orElse(null);
                                                                    Logger.debug("Payment activity has closed with `canceled`, but will double-check with the server (sku=%s order_id=%s expected_invoice_id=%s)",
                                                                            orderInfo.skuNe, orderInfo.orderId, Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                                                                } else {
                                                                    Logger.debug("Payment activity has closed with an unknown result (status=%s), will check order status with the server (sku=%s order_id=%d)..",
                                                                            paymentResult.getStatus().toString(), orderInfo.skuNe, orderInfo.orderId);
                                                                }
                                                            } else {
                                                                // A null result, meaning the activity closed without
                                                                // one, still leads to polling.
                                                                if (result == null) {
                                                                    Logger.errorD("Payments activity closed unexpectedly, checking order status with the server (sku=%s order_id=%d)..",
                                                                            orderInfo.skuNe, orderInfo.orderId);
                                                                } else {
                                                                    Logger.errorD("Payments activity returned an unexpected request code (expected=%d actual=%d sku=%s order_id=%d)",
                                                                            RC_PRIVONOR_PAYMENT, result.getRequestCode(), orderInfo.skuNe, orderInfo.orderId);
                                                                    // A different request code fails without polling,
                                                                    // since the result cannot be tied to this payment.
                                                                    FutureUtils.completeAsLeft(paymentFuture, Error.of("Payments activity closed unexpectedly (unexpected request code)").toBillingResult());
                                                                    shouldCheckStatus = false;
                                                                }
                                                            }
                                                            // Polling uses the pending-order retry policy and
                                                            // the flow's canceller; any purchases it yields are
                                                            // wrapped as a present Optional.
                                                            if (shouldCheckStatus) {
                                                                FutureUtils.ifCompleted(
                                                                        checkOrderStatusAsync(orderInfo, expectedInvoiceId, sandboxEnabled, payments.isQueryCancellationReasonEnabled(), pendingOrderStatusQueryRetryPolicy,
                                                                                retryPolicyCanceller, BillingClientImplPrivonor.this.threadPool),
                                                                        result0 -> paymentFuture.complete(result0.mapRight(Optional::of)),
                                                                        BillingClientImplPrivonor.this.threadPool.getExecutorService()
                                                                );
                                                            } else if (!paymentFuture.isDone()) {
                                                                // Every branch that skips the check is expected to
                                                                // have completed the future already; this covers the
                                                                // case where none did.
                                                                Logger.errorD("Payment future was not resolved by any branch (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId);
                                                                FutureUtils.completeAsLeft(paymentFuture, Error.of("Payment flow ended in an unexpected state (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId).toBillingResult());
                                                            }
                                                            //
                                                            Optional.ofNullable(eventListenersAdapter).ifPresent(NavigationEventManager::removeListener);
                                                        }
                                                    }
                                            );
                                        } catch (Exception e) {
                                            // Cleanup on failure to open mirrors
                                            // onProxyActivityClosed: unregister the nonce and
                                            // remove the loaded-listener adapter.
                                            PaymentFlowRegistry.unregisterPayment(paymentsRedirectNonce);
                                            Logger.errorD("Failed to start a proxy activity for payment flow: ", e);
                                            Optional.ofNullable(eventListenersAdapter).ifPresent(NavigationEventManager::removeListener);
                                            FutureUtils.completeAsLeft(paymentFuture, BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Failed to start payment flow", e));
                                        }
                                    } else {
                                        // The client left the authenticated states while the order
                                        // was being created.
                                        FutureUtils.completeAsLeft(paymentFuture, BillingResult.forWrongState("LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), currentConnectionState));
                                    }
                                }
                        );
                        //
                        FutureUtils.ifCompleted(
                                paymentFuture,
                                result -> {
                                    // After the Total stopwatch, results reach the app on the main
                                    // thread, and only while the client is not closed.
                                    if (sw != null) sw.stop("[LaunchBillingFlow] Total", v -> Logger.verbose(v));
                                    //
                                    scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(() -> result.voidFold(
                                            fail -> {
                                                // Only the shared USER_CANCELED constant itself,
                                                // compared by reference, is replaced with a message
                                                // naming the SKU; other failures pass as they are.
                                                // The cancelled listener fires for any USER_CANCELED
                                                // code.
                                                final BillingResult failFinal = fail == BillingResultHelper.USER_CANCELED
                                                        ? makeUserCanceledError.get().toBillingResult(fail.getResponseCode())
                                                        : fail;
                                                getListener().onPurchasesUpdated(failFinal, null);
                                                if (
                                                        fail.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED &&
                                                        eventListeners != null && eventListeners.getCancelledListener() != null
                                                ) {
                                                    eventListeners.getCancelledListener().onCancelled();
                                                }
                                            }, opt -> opt.ifPresent(res -> {
                                                // An empty Optional skips both onPurchasesUpdated
                                                // and the completed listener.
                                                getListener().onPurchasesUpdated(BillingResultHelper.OK, res);
                                                if (eventListeners != null && eventListeners.getCompletedListener() != null) {
                                                    eventListeners.getCompletedListener().onCompleted();
                                                }
                                            })
                                    )));
                                },
                                threadPool.getExecutorService());
                    });
                },
                threadPool.getExecutorService());

        // OK here only means the flow was started; the outcome still arrives through the listener.
        return BillingResultHelper.OK;
    }

    /**
     * Starts payment for a payment token created elsewhere, so no order is created here. The
     * outcome is read from the invoice status and then the order's details, and reported through
     * onPurchasesUpdated. It returns OK at once unless the client is closed or the canceller has
     * already fired.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowTokenParams billingFlowTokenParams) {
        if (getBillingConnectionStateInternal().isClosed())
            return BillingResultHelper.SERVICE_DISCONNECTED;
        //
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
        final ConfigWithoutIntegration.Payments.EventListeners eventListeners = payments.getEventListeners();
        final StartStopWatch sw = common.isDebugEnabled() ? new StartStopWatch() : null;
        //
        final boolean sandboxEnabled = common.isSandboxEnabled();
        final String token = billingFlowTokenParams.getPaymentToken();
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[LaunchBillingFlow] Sandbox: "+sandboxEnabled+" Token: "+token);
        }
        final Supplier<Error> makeUserCanceledError = () -> Error.of("Payment flow using token has been cancelled (token=%s)", token);
        final BillingFlowCanceller canceller = billingFlowTokenParams.getCanceller();
        if (canceller != null && canceller.isCancelled()) {
            return makeUserCanceledError.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
        }
        // Cancelling the flow stops both the invoice polling and the order-details retries below.
        final AsyncRetryScheduler.Canceller retryPolicyCanceller = Optional.ofNullable(canceller).map(v -> {
            final AsyncRetryScheduler.Canceller retryPolicyCanceller0 = new AsyncRetryScheduler.Canceller();
            canceller.setCallback(retryPolicyCanceller0::cancel);
            return retryPolicyCanceller0;
        }).orElse(null);
        //
        FutureUtils.ifCompleted(
                authenticateAsync(sw != null ? sw0 -> sw0.stop("[LaunchBillingFlow] Authenticated", v -> Logger.verbose(v)) : null),
                res -> scheduleOnMainThread(() -> {
                    // Runs on the main thread. paymentFuture pairs the final invoice with the
                    // purchases built for it; an empty list means the payment succeeded without an
                    // order ID to build a purchase from.
                    final CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> paymentFuture = new CompletableFuture<>();
                    //
                    res.voidFold(
                            fail -> FutureUtils.completeAsLeft(paymentFuture, fail),
                            authPayload -> {
                                //
                                //region PayStation pre-warm-up
                                Logger.debug("[LaunchBillingFlow] Warming up the payments module..");
                                // Builds and discards a payment intent with a placeholder token
                                // before the real one is built when the proxy opens; any exception
                                // is ignored.
                                try {
                                    new XPayments.IntentBuilder(activity)
                                            .accessToken(new AccessToken("dummy"))
                                            .isSandbox(sandboxEnabled)
                                            .setPayStationClosedCallback(res0 -> {})
                                            .build();
                                } catch (Exception e) {
                                    // Ignored, this is only a warm-up
                                }
                                //endregion
                                //
                                final IBillingConnectionStatePrivonor currentConnectionState = getBillingConnectionStateInternal();
                                // The state is checked again after authentication; only
                                // authenticated states go on to open payment.
                                if (currentConnectionState.isAuthenticated()) {
                                    // The payment token itself serves as the access token for both
                                    // the payment UI and the status queries.
                                    final AccessToken accessToken = new AccessToken(billingFlowTokenParams.getPaymentToken());
                                    final ConfigWithoutIntegration.Payments.Activity actualPaymentActivity = ActivityUtils.adjustForOptimalActivity(activity, payments.getActivity());
                                    final NavigationEventManager.IEventListener eventListenersAdapter = Optional.ofNullable(eventListeners)
                                            .flatMap(el -> Optional.ofNullable(el.getLoadedListener()))
                                            .map(cb -> ((NavigationEventManager.IEventListener) event -> {
                                                if (!(event instanceof NavigationEvent.LoadingFinished || event instanceof NavigationEvent.LoadingFailed || event instanceof NavigationEvent.LoadingAborted)) return;
                                                scheduleOnMainThread(cb::onLoaded);
                                            }))
                                            .orElse(null);
                                    // A fresh nonce is registered as non-tagged, because no
                                    // redirect URL in this flow carries it and the intent allows
                                    // no custom redirect parameters.
                                    final String nonce = UUID.randomUUID().toString();
                                    try {
                                        PaymentFlowRegistry.registerPayment(nonce, PaymentFlowRegistry.NonceType.NON_TAGGED);
                                        ProxyActivity.open(
                                                activity,
                                                new ProxyActivity.IListener() {
                                                    @Override
                                                    public void onProxyActivityOpened(Activity proxyActivity) {
                                                        Logger.debug("Starting a proxy activity for payment (token=%s activity=%s)", token, actualPaymentActivity);
                                                        //
                                                        Optional.ofNullable(eventListenersAdapter).ifPresent(NavigationEventManager::addListener);
                                                        //
                                                        final RedirectUrl redirectUrl = makePaymentRedirectUrl(proxyActivity, payments);
                                                        final XPayments.IntentBuilder pb = XPayments.createIntentBuilder(proxyActivity)
                                                                .accessToken(accessToken)
                                                                .isSandbox(sandboxEnabled);
                                                        if (redirectUrl.scheme != null) pb.setRedirectUriScheme(redirectUrl.scheme);
                                                        if (redirectUrl.host != null) pb.setRedirectUriHost(redirectUrl.host);
                                                        pb.setActivityType(ActivityUtils.convActivityToActivityType(actualPaymentActivity));
                                                        pb.setForceSystemBrowser(actualPaymentActivity.isSystem());
                                                        pb.setActivityOrientationLock(
                                                                Optional.ofNullable(payments.getActivityOrientationLock()).flatMap(
                                                                        o -> {
                                                                            // Same mapping as the order flow: 0 portrait, 1
                                                                            // landscape, anything else no lock.
                                                                            switch (o) {
                                                                                case 0:
                                                                                    return Optional.of(ActivityOrientationLock.PORTRAIT);
                                                                                case 1:
                                                                                    return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                                                                default:
                                                                                    return Optional.<ActivityOrientationLock>empty();
                                                                            }
                                                                        }
                                                                ).orElse(null));
                                                        pb.setTrustedWebActivityImage(actualPaymentActivity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage));
                                                        proxyActivity.startActivityForResult(pb.build(), RC_PRIVONOR_PAYMENT);
                                                        //
                                                        if (eventListeners != null) {
                                                            if (eventListeners.getOpenedListener() != null) {
                                                                scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onProxyActivityClosed(ProxyActivity.Result result) {
                                                        // Unregisters first, as the order flow does.
                                                        PaymentFlowRegistry.unregisterPayment(nonce);
                                                        //
                                                        Optional<Long> invoiceIdOpt = Optional.empty();
                                                        boolean shouldQueryInvoiceStatus = true;
                                                        // Unlike the order flow, a COMPLETED result is not
                                                        // trusted on its own: every matched result goes to
                                                        // the invoice check, with the result's invoice ID,
                                                        // if it parses, narrowing it.
                                                        if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                                            Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)", result.getCode(), result.getData());
                                                            XPayments.Result paymentResult;
                                                            try {
                                                                paymentResult = XPayments.Result.fromResultIntent(result.getData());
                                                            } catch (Exception e) {
                                                                Logger.errorD(
                                                                        e,
                                                                        "Failed to parse the payment activity's result for a billing flow with the token (token=%s)",
                                                                        token);
                                                                paymentResult = null;
                                                            }
                                                            invoiceIdOpt = Optional.ofNullable(paymentResult).flatMap(MiscUtils::extractInvoiceIdFromResult);
                                                        } else if (result != null) {
                                                            Logger.errorD(
                                                                    "Payments activity returned an unexpected request code (expected=%d actual=%d token=%s)",
                                                                    RC_PRIVONOR_PAYMENT, result.getRequestCode(), token);
                                                            // A foreign request code fails without polling.
                                                            FutureUtils.completeAsLeft(paymentFuture, Error.of("Payments activity closed unexpectedly (unexpected request code)").toBillingResult());
                                                            shouldQueryInvoiceStatus = false;
                                                        } else {
                                                            // A missing result still leads to polling, without
                                                            // an expected invoice ID.
                                                            Logger.errorD("Payments activity closed unexpectedly, checking invoice status with the server (token=%s)..", token);
                                                        }
                                                        if (shouldQueryInvoiceStatus) {
                                                            // Same pending-order policy as the order flow; it
                                                            // also governs the order-details retries below.
                                                            final AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(common.getRetryPolicies(), RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride, RetryProfile::getDefault);
                                                            final Optional<Long> expectedInvoiceIdOpt = invoiceIdOpt;
                                                            // Exhausted polling reports ERROR when cancellation
                                                            // reasons are queried, else USER_CANCELED.
                                                            final Supplier<BillingResult> buildFinalExhaustedAttemptsError = () ->
                                                                    Error.of("Payment flow has failed because invoice status couldn't be queried (expected_invoice_id=%s token=%s)", expectedInvoiceIdOpt.map(String::valueOf).orElse("n/a"), accessToken)
                                                                            .toBillingResult(payments.isQueryCancellationReasonEnabled() ? BillingClient.BillingResponseCode.ERROR : BillingClient.BillingResponseCode.USER_CANCELED);
                                                            FutureUtils.voidFold(
                                                                    checkInvoiceStatusAsync(accessToken, invoiceIdOpt.orElse(null), sandboxEnabled, retryPolicy, retryPolicyCanceller,
                                                                            buildFinalExhaustedAttemptsError, BillingClientImplPrivonor.this.threadPool),
                                                                    fail -> {
                                                                        // User-canceled outcomes are logged as warnings, and
                                                                        // all other failures as errors.
                                                                        if (fail.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                                                                            Logger.warnD("Invoice status query failed: %s", fail.toString());
                                                                        else Logger.errorD(fail.toString());
                                                                        FutureUtils.completeAsLeft(paymentFuture, fail);
                                                                    },
                                                                    invoice -> {
                                                                        final XPayments.Status paymentsStatus;
                                                                        // Only DONE and CANCELED map directly. Other final
                                                                        // statuses become UNKNOWN and take the non-completed
                                                                        // path below.
                                                                        switch (invoice.getStatus()) {
                                                                            case DONE:
                                                                                paymentsStatus = XPayments.Status.COMPLETED;
                                                                                break;
                                                                            case CANCELED:
                                                                                paymentsStatus = XPayments.Status.CANCELLED;
                                                                                break;
                                                                            default:
                                                                                Logger.debug("Unexpected invoice status: "+invoice.getStatus());
                                                                                paymentsStatus = XPayments.Status.UNKNOWN;
                                                                                break;
                                                                        }
                                                                        if (paymentsStatus == XPayments.Status.COMPLETED) {
                                                                            // With a completed order ID, the order details are
                                                                            // fetched, retried and cancellable, to learn the
                                                                            // SKU. The first SKU builds the purchase through
                                                                            // createBillingFlowResult, with the invoice ID used
                                                                            // for the signature.
                                                                            final Optional<Long> completedOrderIdOpt = invoice.getCompletedOrderId();
                                                                            OptionalUtils.voidFold(
                                                                                    completedOrderIdOpt,
                                                                                    orderId -> FutureUtils.voidFold(
                                                                                            FutureUtils.runWithRetry(
                                                                                                    () -> FutureUtils.mapLeft(
                                                                                                                Server.getOrderDetailsAsync(orderId.intValue(), BillingClientImplPrivonor.this.integration.getAuthentication().getProjectId(), accessToken, BillingClientImplPrivonor.this.threadPool.getExecutorService()),
                                                                                                                Error::toBillingResult,
                                                                                                                BillingClientImplPrivonor.this.threadPool.getExecutorService()
                                                                                                            ),
                                                                                                    retryPolicy, retryPolicyCanceller, BillingClientImplPrivonor.this.threadPool.getExecutorService()
                                                                                            ),
                                                                                            orderDetailsResult -> {
                                                                                                // An order-details failure ends the flow with an
                                                                                                // error that includes the store's debug message.
                                                                                                final Error e = Error.of(
                                                                                                        "Failed to query information for an order (token=%s):\n  %s",
                                                                                                        token, orderDetailsResult.getDebugMessage());
                                                                                                Logger.errorD(e);
                                                                                                FutureUtils.completeAsLeft(paymentFuture, e.toBillingResult());
                                                                                            },
                                                                                            orderDetails -> OptionalUtils.voidFold(
                                                                                                orderDetails.getSkus().stream().findFirst(),
                                                                                                sku -> {
                                                                                                    final Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>> completeResult = createBillingFlowResult(
                                                                                                            new OrderInfo(orderId, accessToken, sku, billingFlowTokenParams.getDeveloperPayload(), null, null, null, actualPaymentActivity),
                                                                                                            invoice.getInvoiceId()).mapRight(v -> Pair.<Server.OrderStatusInfo.Invoice, List<Purchase>>create(invoice, v));
                                                                                                    paymentFuture.complete(completeResult);
                                                                                                },
                                                                                                () -> {
                                                                                                    // An order with no SKU cannot be turned into a
                                                                                                    // purchase, so the flow fails.
                                                                                                    final Error e = Error.of("Payment status doesn't contain the item information (token=%s)", token);
                                                                                                    Logger.errorD(e);
                                                                                                    FutureUtils.completeAsLeft(paymentFuture, e.toBillingResult());
                                                                                                }
                                                                                            ),
                                                                                            BillingClientImplPrivonor.this.threadPool.getExecutorService()
                                                                                    ),
                                                                                    () -> {
                                                                                        // Without an order ID, the per-call override wins
                                                                                        // when set; otherwise the config flag decides
                                                                                        // whether to build a purchase anyway. A built
                                                                                        // purchase has order ID -1 and no SKU. Example:
                                                                                        // invoice 7 gives a signature from (7, 7). When not
                                                                                        // building, success carries an empty list.
                                                                                        if (OptionalUtils.or(Optional.ofNullable(billingFlowTokenParams.getInvokePurchasesUpdatedIfOrderIdMissingOverride()), () -> Optional.of(payments.isInvokePurchasesUpdatedIfOrderIdMissing())).get()) {
                                                                                            // Without an order ID, the invoice ID stands in for it
                                                                                            final long invoiceId = invoice.getInvoiceId();
                                                                                            final UUID signature = Purchase.generateSignature(invoiceId, invoiceId);
                                                                                            if (signature != null) {
                                                                                                paymentFuture.complete(Purchase.create(null, signature, invoiceId, -1L, billingFlowTokenParams.getDeveloperPayload(), null, null, null, null, null, null)
                                                                                                        .mapBoth(Error::toBillingResult, p -> Pair.create(invoice, Collections.singletonList(p))));
                                                                                            } else {
                                                                                                FutureUtils.completeAsLeft(paymentFuture,
                                                                                                    Error.of(
                                                                                                        "Failed to generate a purchase signature for a customized payment token without an order ID (invoice_id=%d token=%s)",
                                                                                                        invoiceId, token).toBillingResult());
                                                                                            }
                                                                                        } else {
                                                                                            // With an empty purchase list, the final step logs
                                                                                            // instead of calling onPurchasesUpdated, but the
                                                                                            // completed listener still fires.
                                                                                            FutureUtils.completeAsRight(paymentFuture, Pair.create(invoice, Collections.emptyList()));
                                                                                        }
                                                                                    }
                                                                            );
                                                                        } else if (!payments.isQueryCancellationReasonEnabled() || invoice.getInvoiceId() == -1L) {
                                                                            // Same rule as checkOrderStatusAsync: USER_CANCELED
                                                                            // when cancellation reasons are not queried or the
                                                                            // invoice is the synthetic ID -1, otherwise ERROR
                                                                            // with the status.
                                                                            final Error e = Error.of("Payment flow has been canceled (token=%s)", token);
                                                                            FutureUtils.completeAsLeft(paymentFuture, e.toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED));
                                                                        } else {
                                                                            final Error e = Error.of("Payment flow has failed (token=%s status=%s)", token, invoice.getStatus());
                                                                            FutureUtils.completeAsLeft(paymentFuture, e.toBillingResult(BillingClient.BillingResponseCode.ERROR));
                                                                        }
                                                                    },
                                                                    BillingClientImplPrivonor.this.threadPool.getExecutorService()
                                                            );
                                                        } else if (!paymentFuture.isDone()) {
                                                            Logger.errorD("Payment future was not resolved by any branch (token=%s)", token);
                                                            FutureUtils.completeAsLeft(paymentFuture, Error.of("Payment flow ended in an unexpected state (token=%s)", token).toBillingResult());
                                                        }
                                                        //
                                                        Optional.ofNullable(eventListenersAdapter).ifPresent(NavigationEventManager::removeListener);
                                                    }
                                                }
                                        );
                                    } catch (Exception e) {
                                        // Cleanup on failure to open, as in the order flow.
                                        PaymentFlowRegistry.unregisterPayment(nonce);
                                        Logger.errorD("Failed to start a proxy activity for payment flow: ", e);
                                        Optional.ofNullable(eventListenersAdapter).ifPresent(NavigationEventManager::removeListener);
                                        FutureUtils.completeAsLeft(paymentFuture, Error.of(e, "Failed to start payment flow").toBillingResult());
                                    }
                                } else {
                                    // The state is not authenticated at the moment payment would
                                    // open.
                                    FutureUtils.completeAsLeft(
                                            paymentFuture,
                                            BillingResult.forWrongState("LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), currentConnectionState));
                                }
                            }
                    );
                    //
                    FutureUtils.ifCompleted(
                            paymentFuture,
                            result -> {
                                if (sw != null) sw.stop("[LaunchBillingFlow] Total", v -> Logger.verbose(v));
                                //
                                scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(() -> result.voidFold(
                                        fail -> {
                                            // Only the shared USER_CANCELED constant, compared by
                                            // reference, is replaced with a message naming the
                                            // token; the cancelled listener fires for any
                                            // USER_CANCELED code.
                                            final BillingResult failFinal = fail == BillingResultHelper.USER_CANCELED
                                                    ? makeUserCanceledError.get().toBillingResult(fail.getResponseCode())
                                                    : fail;
                                            getListener().onPurchasesUpdated(failFinal, null);
                                            if (
                                                    fail.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED &&
                                                    eventListeners != null && eventListeners.getCancelledListener() != null
                                            ) {
                                                eventListeners.getCancelledListener().onCancelled();
                                            }
                                        }, info -> {
                                                // Non-empty purchases go to onPurchasesUpdated; the
                                                // completed listener fires on any success, with or
                                                // without purchases.
                                                final List<Purchase> purchases = info.second;
                                                if (!purchases.isEmpty()) getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
                                                else Logger.info("[LaunchBillingFlow] Payment was successful, the result came without a valid order ID and will likely be handled on the developer's backend (invoice_id=%d)", info.first.getInvoiceId());
                                                if (eventListeners != null && eventListeners.getCompletedListener() != null) {
                                                    eventListeners.getCompletedListener().onCompleted();
                                                }
                                            }
                                )));
                            },
                            threadPool.getExecutorService());
                }),
                threadPool.getExecutorService()
        );
        //
        return BillingResultHelper.OK;
    }

    /**
     * Answers product-detail queries from a catalogue fetch shared by the whole authenticated
     * state. The first query after authentication fetches every item and moves the state to
     * AuthenticatedWithProducts; each query then filters that item future for its products.
     * Identical pending queries, with the same signature, share one request object that is
     * reference-counted and removed from the cache when its last user completes.
     */
    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams queryProductDetailsParams, ProductDetailsResponseListener listenerArg) {
        // A closed client returns silently, and the listener is never called.
        if (getBillingConnectionStateInternal().isClosed()) return;
        //
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch sw = common.isDebugEnabled() ? new StartStopWatch() : null;
        //
        FutureUtils.voidFold(
                authenticateAsync(sw != null ? sw0 -> sw0.stop("[QueryProductDetails] Authenticated", v -> Logger.verbose(v)) : null),
                fail -> scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(() -> listenerArg.onProductDetailsResponse(fail, null))),
                pass -> {
                    // The signature identifies equal queries for the cache lookup and cleanup.
                    final QueryProductDetailsParams.Signature paramsSignature = queryProductDetailsParams.getSignature();
                    // this inside a lambda refers to the enclosing client, so this is the same
                    // monitor used throughout the class.
                    synchronized (this) {
                        final IBillingConnectionStatePrivonor currentState = getBillingConnectionStateInternal();
                        final Optional<Either<BillingConnectionStatePrivonor.AuthenticatedWithProducts, QueryProductsDetailsRequest>> requestOpt;
                        //
                        if (currentState instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                            final BillingConnectionStatePrivonor.AuthenticatedWithProducts a = (BillingConnectionStatePrivonor.AuthenticatedWithProducts) currentState;
                            final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests = a.productsRequests;
                            final QueryProductsDetailsRequest found = productsRequests.get(paramsSignature);
                            if (found != null) {
                                // Joining a pending request: the reference count goes up, the
                                // cached entry is replaced with the counted copy, and the caller
                                // gets the same future.
                                final QueryProductsDetailsRequest foundIncRef = found.withIncRefCount();
                                productsRequests.replace(paramsSignature, foundIncRef);
                                requestOpt = Optional.of(Either.right(foundIncRef));
                                Logger.debug("Found an existing pending request for products details in the cache (signature=%s refCount=%d)", paramsSignature, foundIncRef.refCount);
                            } else {
                                // No match: a new request will be built from the existing item
                                // fetch.
                                requestOpt = Optional.of(Either.left(a));
                                Logger.debug("No existing pending request for products details could be found in the cache (signature=%s)", paramsSignature);
                            }
                        } else if (currentState instanceof BillingConnectionStatePrivonor.Authenticated) {
                            final BillingConnectionStatePrivonor.Authenticated a = (BillingConnectionStatePrivonor.Authenticated) currentState;
                            // Locale for the fetch: the override, else the device locale when
                            // fallback is on, else none.
                            final Optional<LocaleInfo> finalAppropriateLocale = OptionalUtils.or(
                                    common.getLocaleOverride(),
                                    () -> OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault));
                            //
                            final BillingConnectionStatePrivonor.AuthenticatedWithProducts authenticatedWithProducts = new BillingConnectionStatePrivonor.AuthenticatedWithProducts(
                                    a,
                                    FutureUtils.runWithRetry(
                                            () -> fetchVirtualItemsAsync(50, finalAppropriateLocale.orElse(null),
                                                    (offs, limit) -> checkIfAuthenticatedForPagedFetcher(offs, limit, getBillingConnectionStateInternal(), "QueryProductDetails"),
                                                    a.getStoreManager(),
                                                    common.isFetchPersonalizedProductsOnly(),
                                                    common.isUseGeoLocaleOnProductQuery(),
                                                    threadPool,
                                                    sw != null ? sw0 -> sw0.stop("[QueryProductDetails] Fetched virtual items", v -> Logger.verbose(v)) : null
                                            ),
                                            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(common.getRetryPolicies(), RetryPolicies::getQueryProductsRetryProfileOverride, RetryProfile::getDefault),
                                            threadPool.getExecutorService()
                                    )
                            );
                            // The item fetch starts only here, with 50 items per page and retries
                            // per the query-products policy, and the new state keeps its future.
                            // Paging stops if the client leaves the authenticated states.
                            setBillingConnectionState(authenticatedWithProducts);
                            requestOpt = Optional.of(Either.left(authenticatedWithProducts));
                            Logger.debug("Fetching virtual items from the server (request_signature=%s)", paramsSignature);
                        } else {
                            // Other states log only while the client is not closed and fall
                            // through to the error callback below.
                            currentState.ifNotClosed(() -> Logger.debug(MiscUtils.buildWrongConnectionStateErrorMessage("[QueryProductDetails]", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), currentState)));
                            requestOpt = Optional.empty();
                        }
                        // Right holds an existing request to reuse. Left holds a state whose item
                        // future gets a newly built request, cached under the signature.
                        final Optional<QueryProductsDetailsRequest> request = requestOpt.map(
                                requestOr -> requestOr.getRightOr(
                                        statePrivonor -> {
                                            final QueryProductsDetailsRequest r = createQueryProductsDetailsRequest(
                                                    queryProductDetailsParams,
                                                    statePrivonor.fetchedVirtualItemsFuture,
                                                    common.isSkipNonExistentProductsOnQuery(),
                                                    threadPool,
                                                    sw != null ? sw0 -> sw0.stop("[QueryProductDetails] Parsed virtual items", v -> Logger.verbose(v)) : null);
                                            statePrivonor.productsRequests.put(queryProductDetailsParams.getSignature(), r);
                                            Logger.debug("Created and cached a new unique product details request (signature=%s)", paramsSignature);
                                            return r;
                                        }
                                )
                        );
                        //
                        OptionalUtils.voidFold(
                                request,
                                request0 -> {
                                    // On completion, one reference is dropped under the lock; when
                                    // withDecRefCount yields nothing, the entry is removed, so a
                                    // later identical query builds a fresh request from the same
                                    // items. Cleanup is skipped if the state is no longer
                                    // AuthenticatedWithProducts.
                                    FutureUtils.ifCompleted(
                                            request0.future,
                                            v -> {
                                                synchronized (this) {
                                                    if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                                                        final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests = ((BillingConnectionStatePrivonor.AuthenticatedWithProducts) getBillingConnectionStateInternal()).productsRequests;
                                                        final QueryProductsDetailsRequest foundRequest = productsRequests.get(paramsSignature);
                                                        if (foundRequest != null) {
                                                            OptionalUtils.voidFold(
                                                                    foundRequest.withDecRefCount(),
                                                                    v2 -> {
                                                                        productsRequests.replace(paramsSignature, v2);
                                                                        Logger.debug("Removed reference to the products details request (signature=%s refCount=%d)", paramsSignature, v2.refCount);
                                                                    },
                                                                    () -> {
                                                                        productsRequests.remove(paramsSignature);
                                                                        Logger.debug("Removed the products details request from the cache (signature=%s)", paramsSignature);
                                                                    }
                                                            );
                                                        }
                                                    }
                                                }
                                                if (sw != null) sw.stop("[QueryProductDetails] Total", v2 -> Logger.verbose(v2));
                                                scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(() -> v.voidFold(
                                                        fail -> listenerArg.onProductDetailsResponse(fail, null),
                                                        list -> listenerArg.onProductDetailsResponse(BillingResultHelper.OK, list)
                                                )));
                                            },
                                            threadPool.getExecutorService()
                                    );
                                },
                                () -> {
                                    // Reached only when the state had no authenticated form; the
                                    // listener gets ERROR.
                                    scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(() -> listenerArg.onProductDetailsResponse(BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Failed to create a product details query request"), null)));
                                }
                        );
                    }
                },
                threadPool.getExecutorService()
        );
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams queryPurchaseHistoryParams, PurchaseHistoryResponseListener listener) {
        // Purchase history is not offered: the listener always gets NOT_SUPPORTED, on the main
        // thread.
        scheduleOnMainThread(() -> listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Queries owned purchases through the current purchase manager and shares one in-flight query
     * among concurrent callers. The pending future lives in the connection state and is cleared
     * when it completes. A caller that joins a pending query gets that query's result, whatever
     * params it passed.
     */
    @Override
    public void queryPurchasesAsync(QueryPurchasesParams queryPurchasesParams, PurchasesResponseListener listenerArg) {
        if (getBillingConnectionStateInternal().isClosed()) return;
        //
        final StartStopWatch sw = getConfig().getCommon().isDebugEnabled() ? new StartStopWatch() : null;
        //
        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                    authenticateAsync(sw != null ? sw0 -> sw0.stop("[QueryPurchases] Authenticated", v -> Logger.verbose(v)) : null),
                    authPayload -> {
                        final CompletableFuture<Either<BillingResult, List<Purchase>>> ret;
                        //
                        synchronized (this) {
                            final IBillingConnectionStatePrivonor currentState = getBillingConnectionStateInternal();
                            if (currentState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                final BillingConnectionStatePrivonor.IAuthenticated a = (BillingConnectionStatePrivonor.IAuthenticated) currentState;
                                final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture = OptionalUtils.fold(
                                        a.getPurchasesQueryFuture(),
                                        pendingRequest -> {
                                            Logger.debug("Found a pending purchases fetch request, waiting on it..");
                                            return pendingRequest;
                                        },
                                        () -> {
                                            Logger.debug("No pending purchases fetch request found, creating a new one..");
                                            // Uses the query-purchases retry policy and the token
                                            // that authentication just returned.
                                            final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> newRequest = a.getPurchaseManager().query(
                                                    authPayload.authenticatorWithToken.authToken,
                                                    queryPurchasesParams,
                                                    AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(getConfig().getCommon().getRetryPolicies(), RetryPolicies::getQueryPurchasesRetryProfileOverride, RetryProfile::getDefault),
                                                    threadPool,
                                                    sw != null ? sw0 -> sw0.stop("[QueryPurchases] Fetched purchases", v -> Logger.verbose(v)) : null
                                            );
                                            // Stored before returning, so the next caller under
                                            // this lock joins this query.
                                            setBillingConnectionState(a.withPurchasesQueryFutureI(newRequest));
                                            //
                                            FutureUtils.ifCompleted(newRequest, v -> {
                                                // Runs when the query finishes and clears any
                                                // pending future stored in the state, so the next
                                                // call starts a new query.
                                                synchronized (this) {
                                                    if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                                        final BillingConnectionStatePrivonor.IAuthenticated a0 = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();
                                                        a0.getPurchasesQueryFuture().ifPresent(v2 -> {
                                                            Logger.debug("Removing existing pending purchases fetch request");
                                                            setBillingConnectionState(a0.withPurchasesQueryFutureI(null));
                                                        });
                                                    }
                                                }
                                            }, threadPool.getExecutorService());
                                            //
                                            return newRequest;
                                        }
                                );
                                // Callers receive only the purchase list from the query result.
                                ret = FutureUtils.mapRight(purchasesQueryFuture, PrivonorPurchaseManager.QueryResult::getPurchases, threadPool.getExecutorService());
                            } else {
                                final Error error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage("[QueryPurchases]", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), currentState));
                                currentState.ifNotClosed(() -> Logger.errorD(error));
                                ret = FutureUtils.completedAsLeft(error.toBillingResult());
                            }
                        }
                        //
                        return ret;
                    },
                    threadPool.getExecutorService()
                ),
                v -> {
                    if (sw != null) sw.stop("[QueryPurchases] Total", v2 -> Logger.verbose(v2));
                    scheduleOnMainThread(() ->
                            getBillingConnectionStateInternal().ifNotClosed(
                                    () ->
                                            v.voidFold(
                                                fail -> listenerArg.onQueryPurchasesResponse(fail, null),
                                                pass -> listenerArg.onQueryPurchasesResponse(BillingResultHelper.OK, pass))));
                },
                threadPool.getExecutorService());
    }

    /**
     * Moves Disconnected to Connecting, applies optional payment domain overrides and embedded
     * browser settings on the main thread, then sets Connected and reports OK to the listener.
     * Calls in any other state report why instead, without changing state. Unless deferred
     * authentication is on, a successful connection at once starts authentication, whose result
     * only updates the state.
     */
    @Override
    public void startConnection(BillingClientStateListener listenerArg) {
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch sw = common.isDebugEnabled() ? new StartStopWatch() : null;
        //
        // Left: the state the client was in when the connection was requested; right: the setup result
        final CompletableFuture<Either<Optional<IBillingConnectionStatePrivonor>, Optional<BillingResult>>> ret = new CompletableFuture<>();
        //
        FutureUtils.ifCompleted(
                ret,
                v -> v.voidFold(
                        optState -> optState.ifPresent(state -> {
                            // The left branch answers from the state found at call time: Connected
                            // gives OK, Connecting gives ALREADY_CONNECTING, Closed gives
                            // SERVICE_DISCONNECTED, and anything else gives a wrong-state error
                            // naming Disconnected.
                            if (state.isConnected()) {
                                Logger.warn("Client is already initialized. No need to re-initialize");
                                scheduleOnMainThread(() -> listenerArg.onBillingSetupFinished(BillingResultHelper.OK));
                                return;
                            }
                            if (state.isConnecting()) {
                                Logger.warn("Client is already being initialized");
                                scheduleOnMainThread(() -> listenerArg.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));
                                return;
                            }
                            if (state.isClosed()) {
                                Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");
                                scheduleOnMainThread(() -> listenerArg.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
                                return;
                            }
                            final Error e = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage("Client initialization has been attempted while in a", BillingConnectionStatePrivonor.Disconnected.getInstance().toString(), state));
                            Logger.warn(e.toString());
                            scheduleOnMainThread(() -> listenerArg.onBillingSetupFinished(e.toBillingResult()));
                        }),
                        optPass -> optPass.ifPresent(
                                pass ->
                                        scheduleOnMainThread(
                                                () -> {
                                                    // Connected is set on the main thread before the
                                                    // listener runs, even for a non-OK result;
                                                    // endConnection then sees a live state and moves it
                                                    // to Closed.
                                                    setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                                                    if (sw != null) sw.stop("[StartConnection] Total", msg -> Logger.verbose(msg));
                                                    if (pass.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                        endConnection();
                                                    }
                                                    listenerArg.onBillingSetupFinished(pass);
                                                    // Authenticate right away unless deferred authentication is enabled
                                                    if (pass.getResponseCode() != BillingClient.BillingResponseCode.OK || common.isDeferredAuthenticationEnabled()) return;
                                                    // The returned future is not kept; a failed first
                                                    // authentication resets the state through
                                                    // authenticateAsync's own handling.
                                                    authenticateAsync(sw != null ? sw0 -> sw0.stop("[StartConnection] Authenticated", msg -> Logger.verbose(msg)) : null);
                                                }
                                        )
                        )
                ),
                threadPool.getExecutorService()
        );
        //
        synchronized (this) {
            // Only a Disconnected client starts connecting. The move to Connecting happens under
            // the lock, so a second call sees Connecting and gets ALREADY_CONNECTING through the
            // left branch.
            if (getBillingConnectionStateInternal().isDisconnected()) {
                Logger.verbose("Client has started the initialization process (version: %s)", BuildConfig.LIBRARY_VERSION);
                setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());
                CompletableFuture.runAsync(() -> {
                    synchronized (this) {
                        // Checked again on the worker thread. If endConnection ran in between, the
                        // state is Closed and the right side is empty, so the listener is never
                        // called; another non-Connecting state reports a wrong-state result.
                        if (getBillingConnectionStateInternal().isConnecting()) {
                            final ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
                            // Overrides apply only if the production domain, the sandbox domain or
                            // both are set; an unset one is passed as null.
                            final Optional<Pair<Optional<String>, Optional<String>>> maybeDomains = Optional.ofNullable(payments.getDomainOverrideConfig()).flatMap(
                                    domainOverrideConfig -> {
                                        final Optional<String> productionDomain = Optional.ofNullable(domainOverrideConfig.getProductionDomain());
                                        final Optional<String> sandboxDomain = Optional.ofNullable(domainOverrideConfig.getSandboxDomain());
                                        return OptionalUtils.of(productionDomain.isPresent() || sandboxDomain.isPresent(), () -> Pair.create(productionDomain, sandboxDomain));
                                    }
                            );
                            // Completes after the overrides are applied on the main thread, or at
                            // once when there are none; browser setup waits for it.
                            final CompletableFuture<Void> combinedFuture = new CompletableFuture<>();
                            OptionalUtils.voidFold(
                                    maybeDomains,
                                    domains -> scheduleOnMainThread(() -> {
                                        final PayStationDomainConfig domainConfig = PayStationDomainConfig.newBuilder()
                                                .setProductionDomain(domains.first.orElse(null))
                                                .setSandboxDomain(domains.second.orElse(null)).build();
                                        // The same domain config is installed for both payment UI
                                        // versions, V3 and V4.
                                        final CustomDomainConfig finalCustomDomainConfig = CustomDomainConfig.newBuilder()
                                                .setDomainConfig(XPayments.PayStationVersion.V3, domainConfig)
                                                .setDomainConfig(XPayments.PayStationVersion.V4, domainConfig).build();
                                        XPayments.setCustomDomainConfig(finalCustomDomainConfig);
                                        Logger.debug("Applied domain overrides (production=%s sandbox=%s)",
                                                domains.first.orElse("<default>"),
                                                domains.second.orElse("<default>"));
                                        combinedFuture.complete(null);
                                    }),
                                    () -> combinedFuture.complete(null)
                            );
                            //
                            FutureUtils.ifCompleted(
                                    FutureUtils.flatMap(
                                        combinedFuture,
                                        v -> {
                                            final CompletableFuture<Void> f = new CompletableFuture<>();
                                            scheduleOnMainThread(() -> {
                                                try {
                                                    final ConfigWithoutIntegration.Payments.Activity actualActivity = payments.getActivity();
                                                    // Provider blacklists, weights and the
                                                    // trusted-web-activity fallback are applied only
                                                    // when the embedded browser activity is configured.
                                                    if (actualActivity instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) {
                                                        final ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser aEb = (ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) actualActivity;
                                                        BrowserUtils.setUserBlacklistedProviders(aEb.getBlacklistedProviders());
                                                        BrowserUtils.setEmbeddedProviderBlacklistEnabled(aEb.isInternalProviderBlacklistEnabled());
                                                        //
                                                        BrowserUtils.setUserBlacklistedTWAProviders(aEb.getBlacklistedTWAProviders());
                                                        BrowserUtils.setEmbeddedTWAProviderBlacklistEnabled(aEb.isInternalTWAProviderBlacklistEnabled());
                                                        //
                                                        BrowserUtils.setUserProviderWeights(aEb.getProviderWeights());
                                                        BrowserUtils.setUserFallbackToFirstAvailableTWA(aEb.isFallbackToFirstAvailableTWAProvider());
                                                    }
                                                    //
                                                    PayStationCache.Companion.getInstance(getContext());
                                                    // A cache setup failure only logs a warning; the
                                                    // connection still succeeds, because f completes
                                                    // after the try block either way.
                                                    Logger.debug("Initialized PayStation activity cache");
                                                } catch (Exception e) {
                                                    Logger.warn(e, "Failed to initialize the PayStation cache");
                                                }
                                                //
                                                f.complete(null);
                                            });
                                            return f;
                                        },
                                        threadPool.getExecutorService()
                                    ),
                                    v -> FutureUtils.completeAsRight(ret, Optional.of(BillingResultHelper.OK)),
                                    threadPool.getExecutorService()
                            );
                        } else {
                            FutureUtils.completeAsRight(ret, OptionalUtils.of(
                                    !getBillingConnectionStateInternal().isClosed(),
                                    () -> BillingResult.forWrongState("Connecting", BillingConnectionStatePrivonor.Connecting.getStaticName(), getBillingConnectionStateInternal())
                            ));
                        }
                    }
                }, threadPool.getExecutorService());
            } else {
                // Not Disconnected: the current state is reported through the left branch.
                FutureUtils.completeAsLeft(ret, Optional.of(connectionState));
            }
        }
    }

    /**
     * Checks on the server that the original order behind a purchase token is paid or done. It
     * does not authenticate first, so in a non-authenticated state it fails with a wrong-state
     * result. A token that fails to decode, a missing token, or a token without an original order
     * ID all fail before any request.
     */
    @Override
    public void validateAsync(ValidateParams params, ValidateResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) return;
        //
        final StartStopWatch sw = getConfig().getCommon().isDebugEnabled() ? new StartStopWatch() : null;
        final CompletableFuture<Either<BillingResult, String>> ret = new CompletableFuture<>();
        //
        CompletableFuture.runAsync(() -> {
            DecodedPurchaseTokenPrivonor
                    .parse(params.getPurchaseToken())
                    .flatMapRight(
                            (Optional<DecodedPurchaseTokenPrivonor> tokenInfoOpt) ->
                                    OptionalUtils.fold(
                                            tokenInfoOpt,
                                            tokenInfo -> Either.ofOptional(
                                                    tokenInfo.getOriginalOrderId(),
                                                    () -> Error.of("Purchase doesn't have the original order ID associated with it (purchaseToken=%s)", params.getPurchaseToken())
                                            ).mapRight(v -> Pair.create(v, tokenInfo)),
                                            () -> Either.left(Error.of("A valid purchase token is required for validation"))
                            )
                    )
                    .voidFold(
                            e -> FutureUtils.completeAsLeft(ret, e.toBillingResult()),
                            pass -> {
                                final Long originalOrderId = pass.first;
                                final DecodedPurchaseTokenPrivonor tokenInfo = pass.second;
                                //
                                final IBillingConnectionStatePrivonor currentState = getBillingConnectionStateInternal();
                                // The state is read without the lock.
                                if (currentState.isAuthenticated()) {
                                    try {
                                        final StartStopWatch sw2 = sw != null ? new StartStopWatch() : null;
                                        FutureUtils.voidFold(
                                                ((BillingConnectionStatePrivonor.IAuthenticated) currentState).getStoreManager().queryOrderAsync(originalOrderId),
                                                e -> {
                                                    // Store query errors are logged in detail; the
                                                    // caller gets a generic failure that includes the
                                                    // token.
                                                    Logger.errorD(e);
                                                    FutureUtils.completeAsLeft(ret, Error.of("Failed to validate a purchase (purchaseToken=%s)", params.getPurchaseToken()).toBillingResult());
                                                },
                                                v -> {
                                                    if (sw2 != null) sw2.stop("[Validate] XStore order status", v2 -> Logger.verbose(v2));
                                                    // Only PAID or DONE validate; any other status, or
                                                    // no status, gives ITEM_NOT_OWNED.
                                                    if (Optional.ofNullable(v.getStatus()).filter(s -> s == OrderResponse.Status.PAID || s == OrderResponse.Status.DONE).isPresent()) {
                                                        FutureUtils.completeAsRight(ret, params.getPurchaseToken());
                                                    } else {
                                                        FutureUtils.completeAsLeft(ret, Error.of("The specified purchase couldn't be validated (sku=%s originalOrderId=%s)", tokenInfo.getSku(), originalOrderId).toBillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED));
                                                    }
                                                },
                                                threadPool.getExecutorService()
                                        );
                                    } catch (Exception e) {
                                        // Catches exceptions thrown while starting the query, not
                                        // failures of its future.
                                        final Error e2 = Error.of(e, "Failed to validate a purchase (purchaseToken=%s)", params.getPurchaseToken());
                                        Logger.errorD(e2);
                                        FutureUtils.completeAsLeft(ret, e2.toBillingResult());
                                    }
                                } else {
                                    FutureUtils.completeAsLeft(ret,
                                            BillingResult.forWrongState("Validate", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), currentState));
                                }
                            }
                    );
        }, threadPool.getExecutorService());
        //
        FutureUtils.ifCompleted(
                ret,
                v -> {
                    // The Total stopwatch stops, then the result reaches the listener on the main
                    // thread, and only while the client is not closed.
                    if (sw != null) sw.stop("[Validate] Total", v2 -> Logger.verbose(v2));
                    scheduleOnMainThread(() ->
                            getBillingConnectionStateInternal().ifNotClosed(
                                    () ->
                                            v.voidFold(
                                                    fail -> listener.onValidateResponse(fail, null),
                                                    pass -> listener.onValidateResponse(BillingResultHelper.OK, pass))));
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Custom parameter keys that createOrderAsync writes into an order, one for each optional
     * billing field that is present.
     */
    static final class CustomParams {
        static final String CUSTOM_USER_ID = "custom_user_id";
        static final String CUSTOM_PAYLOAD = "custom_payload";
        static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";
        static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";
        static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
        static final String CUSTOM_TRACKING_ID = "custom_tid";
    }

    /**
     * Baseline payment UI settings that createOrderAsync copies from when it builds settings for
     * each order. Each holder class is initialised by the JVM on its first use.
     */
    private static final class DefaultInstances {
        public static final class UiProjectSettings {
            public static final UiProjectSetting INSTANCE = new UiProjectSetting();
        }

        public static final class UiMobileProjectSettingHeader {
            public static final com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader INSTANCE =
                    new com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader(true, "cross");
        }

        public static final class UiDesktopProjectSettingHeader {
            public static final com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader INSTANCE =
                    new com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader(
                            true,
                            true,
                            true,
                            true,
                            "normal",
                            true,
                            "cross"
                    );
        }

        public static final class MobileSettings {
            public static final com.privonor.android.store.entity.request.payment.MobileSettings INSTANCE = new com.privonor.android.store.entity.request.payment.MobileSettings();
        }
    }
}
