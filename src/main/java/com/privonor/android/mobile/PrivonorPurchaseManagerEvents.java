package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Delivers purchases as they arrive through the event manager: each purchase event becomes a
 * purchase for onPurchase, and the event is consumed. A finished billing flow reports nothing at
 * once; its purchase is expected as an event, and the events profile for expected purchases is
 * applied until it arrives. A free purchase that was not made in a billing flow of this client (an
 * external one) becomes a purchase only with external free purchase handling enabled; otherwise
 * its event is left unhandled. The app's event listener sees each event before this manager; when it
 * consumes the event of an expected order, the expectation ends all the same. Queries and
 * consumption work on the inventory, as without events.
 */
final class PrivonorPurchaseManagerEvents extends PrivonorPurchaseManager implements PrivonorEventManager.IListener {
    private static final int INVENTORY_PAGE_SIZE = 50;

    private final Config.Integration.Privonor.Events events;
    private final PrivonorEventManager eventManager;
    private final Consumer<Either<Error, Purchase>> onPurchase;
    /** Pages are never stopped early here; endConnection shuts the pool down, which ends paging. */
    private final PrivonorPurchaseManagerInventory inventory =
            new PrivonorPurchaseManagerInventory(INVENTORY_PAGE_SIZE, (offset, limit, logTag) -> false);
    /** The orders of finished billing flows whose purchase event has not arrived yet. */
    private final Map<Long, OrderInfo> expectedOrders = new ConcurrentHashMap<>();

    PrivonorPurchaseManagerEvents(@NonNull Config.Integration.Privonor.Events events,
                                  @NonNull PrivonorEventManager eventManager,
                                  @NonNull Consumer<Either<Error, Purchase>> onPurchase) {
        this.events = events;
        this.eventManager = eventManager;
        this.onPurchase = onPurchase;
        eventManager.addListener(this);
    }

    @Override
    CompletableFuture<Either<BillingResult, QueryResult>> query(AuthToken token,
                                                                QueryPurchasesParams params,
                                                                AsyncRetryScheduler.RetryPolicy retryPolicy,
                                                                ThreadPool threadPool,
                                                                @Nullable Consumer<StartStopWatch> stopwatchScheduler) {
        return inventory.query(token, params, retryPolicy, threadPool, stopwatchScheduler);
    }

    @Override
    CompletableFuture<Either<BillingResult, String>> consume(AuthToken token,
                                                             ConsumeParams params,
                                                             DecodedPurchaseTokenPrivonor decodedToken,
                                                             AsyncRetryScheduler.RetryPolicy retryPolicy,
                                                             ThreadPool threadPool,
                                                             @Nullable Consumer<StartStopWatch> stopwatchScheduler) {
        return inventory.consume(token, params, decodedToken, retryPolicy, threadPool, stopwatchScheduler);
    }

    /**
     * Always empty: the purchase arrives as an event.
     */
    @Override
    Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            XPayments.Result result,
            OrderInfo orderInfo,
            BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createBillingFlowResult) {
        expectedOrders.put(orderInfo.orderId, orderInfo);
        final EventQueryProfile profile = events.getQueryProfileIfExpectingPurchases();
        if (profile != null) {
            eventManager.applyQueryProfile(makeExpectingTag(orderInfo.orderId), profile);
        }
        Logger.debug("[Events] Expecting a purchase event (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId);
        return Optional.empty();
    }

    @NonNull
    @Override
    public Optional<PrivonorEventManager.ListenerResult> onEvent(@NonNull PrivonorEvent event) {
        if (!event.isPurchase()) {
            return Optional.empty();
        }
        final OrderInfo orderInfo = endExpectation(event);
        if (orderInfo == null && event.isFree() && !events.isExternalFreePurchaseHandlingEnabled()) {
            Logger.debug("[Events] Passing on an external free purchase (event_id=%d sku=%s)", event.getId(), event.getSku());
            return Optional.empty();
        }
        onPurchase.accept(createPurchase(event, orderInfo));
        return Optional.of(PrivonorEventManager.ListenerResult.CONSUME);
    }

    @Override
    public void onConsumedBefore(@NonNull PrivonorEvent event) {
        if (event.isPurchase()) endExpectation(event);
    }

    /** The expected order of the event, which is expected no more; null when it was not expected. */
    @Nullable
    private OrderInfo endExpectation(PrivonorEvent event) {
        final OrderInfo orderInfo = event.getOrderId() != null ? expectedOrders.remove(event.getOrderId()) : null;
        if (orderInfo != null) {
            eventManager.removeQueryProfile(makeExpectingTag(orderInfo.orderId));
        }
        return orderInfo;
    }

    /**
     * The purchase a billing flow makes for the order (with the flow's values when it was one of
     * this client's), carrying the event ID.
     */
    private static Either<Error, Purchase> createPurchase(PrivonorEvent event, @Nullable OrderInfo orderInfo) {
        final Optional<NonEmptyString> sku = NonEmptyString.of(event.getSku());
        final Long invoiceId = event.getInvoiceId();
        final Long orderId = event.getOrderId();
        final UUID signature = invoiceId != null && orderId != null ? Purchase.generateSignature(invoiceId, orderId) : null;
        if (!sku.isPresent() || signature == null) {
            return Either.left(Error.of("A purchase event cannot become a purchase (%s)", event));
        }
        return Purchase.createForPrivonor(sku.get(), signature, invoiceId, orderId,
                        orderInfo != null ? orderInfo.developerPayload : null,
                        orderInfo != null ? orderInfo.externalTransactionId : null,
                        orderInfo != null ? orderInfo.obfuscatedAccountId : null,
                        orderInfo != null ? orderInfo.obfuscatedProfileId : null,
                        null, event.getId())
                .mapLeft(v -> Error.forMessage(v.getDebugMessage()));
    }

    private static String makeExpectingTag(long orderId) {
        return "__internal_expecting_purchase_" + orderId + "__";
    }
}
