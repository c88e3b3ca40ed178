package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Reads the purchases from the user's inventory (the inventory module, initialised with the
 * session's token), page by page, and consumes them there. Each inventory item is one unconsumed
 * purchase; its token names the SKU, the invoice and the order the same way a billing flow's
 * purchase does, so both give the same token.
 */
final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    /**
     * Asked before each page; true stops paging.
     */
    interface IShouldBreak {
        boolean shouldBreak(int offset, int limit, String logTag);
    }

    private final int pageSize;
    private final IShouldBreak shouldBreak;

    PrivonorPurchaseManagerInventory(int pageSize, @NonNull IShouldBreak shouldBreak) {
        this.pageSize = pageSize;
        this.shouldBreak = shouldBreak;
    }

    /**
     * Lists the whole inventory, retried as a whole with the policy. A failed page fails the
     * attempt; an item that cannot become a purchase is logged and left out.
     */
    @Override
    CompletableFuture<Either<BillingResult, QueryResult>> query(AuthToken token,
                                                                QueryPurchasesParams params,
                                                                AsyncRetryScheduler.RetryPolicy retryPolicy,
                                                                ThreadPool threadPool,
                                                                @Nullable Consumer<StartStopWatch> stopwatchScheduler) {
        return timed(stopwatchScheduler, threadPool, () -> FutureUtils.runWithRetry(
                () -> FutureUtils.mapRight(fetchInventoryAsync(threadPool), items -> {
                    final List<Purchase> purchases = new ArrayList<>(items.size());
                    for (final XInventory.Item item : items) {
                        createPurchase(item).voidFold(Logger::error, purchases::add);
                    }
                    return new QueryResult(purchases);
                }, threadPool.getExecutorService()),
                retryPolicy, threadPool.getExecutorService()));
    }

    /**
     * Consumes one unit: the one the token's original order granted, or, for a token without
     * one, any unit of its SKU. The right value is the caller's purchase token.
     */
    @Override
    CompletableFuture<Either<BillingResult, String>> consume(AuthToken token,
                                                             ConsumeParams params,
                                                             DecodedPurchaseTokenPrivonor decodedToken,
                                                             AsyncRetryScheduler.RetryPolicy retryPolicy,
                                                             ThreadPool threadPool,
                                                             @Nullable Consumer<StartStopWatch> stopwatchScheduler) {
        return timed(stopwatchScheduler, threadPool, () -> FutureUtils.runWithRetry(
                () -> {
                    final CompletableFuture<Either<BillingResult, String>> attempt = new CompletableFuture<>();
                    XInventory.consumeItem(decodedToken.getSku(), decodedToken.getOriginalOrderId().orElse(null),
                            new XInventory.Callback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    FutureUtils.completeAsRight(attempt, params.getPurchaseToken());
                                }

                                @Override
                                public void onError(Throwable throwable, String errorMessage) {
                                    FutureUtils.completeAsLeft(attempt, Error.forThrowable(errorMessage, throwable)
                                            .withPrefix("Failed to consume a purchase: ").toBillingResult());
                                }
                            });
                    return attempt;
                },
                retryPolicy, threadPool.getExecutorService()));
    }

    /**
     * The purchase the payment page reported, built from its invoice ID. Without one, nothing is
     * reported here; the purchase is then found by a purchases query.
     */
    @Override
    Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            XPayments.Result result,
            OrderInfo orderInfo,
            BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createBillingFlowResult) {
        final Optional<Long> invoiceId = MiscUtils.extractInvoiceIdFromResult(result);
        if (!invoiceId.isPresent()) {
            Logger.warn("[Inventory] The payment result has no invoice ID, the purchase will only be listed by queryPurchasesAsync (sku=%s order_id=%d)",
                    orderInfo.skuNe, orderInfo.orderId);
        }
        return invoiceId.map(v -> createBillingFlowResult.apply(orderInfo, v));
    }

    /**
     * Runs the work; with a stopwatch scheduler, hands it the stopwatch started before the work
     * once the work's future completes.
     */
    private static <T> CompletableFuture<T> timed(@Nullable Consumer<StartStopWatch> stopwatchScheduler,
                                                  ThreadPool threadPool,
                                                  Supplier<CompletableFuture<T>> work) {
        if (stopwatchScheduler == null) {
            return work.get();
        }
        final StartStopWatch sw = new StartStopWatch();
        return FutureUtils.map(work.get(), v -> {
            stopwatchScheduler.accept(sw);
            return v;
        }, threadPool.getExecutorService());
    }

    /**
     * All inventory items, in pages. Every page list is a new mutable list, as PagedFetcher
     * appends later pages to the first one.
     */
    private CompletableFuture<Either<BillingResult, List<XInventory.Item>>> fetchInventoryAsync(ThreadPool threadPool) {
        final AtomicReference<Error> failure = new AtomicReference<>();
        return FutureUtils.map(
                PagedFetcher.fetch(
                        pageSize,
                        threadPool.getExecutorService(),
                        (offset, limit) -> {
                            if (shouldBreak.shouldBreak(offset, limit, "QueryPurchases")) {
                                return CompletableFuture.completedFuture(PagedFetcher.FetchResult.<XInventory.Item>forFinished());
                            }
                            final CompletableFuture<PagedFetcher.FetchResult<XInventory.Item>> page = new CompletableFuture<>();
                            XInventory.getItems(limit, offset, new XInventory.Callback<List<XInventory.Item>>() {
                                @Override
                                public void onSuccess(List<XInventory.Item> items) {
                                    page.complete(PagedFetcher.FetchResult.forContinue(new ArrayList<>(items)));
                                }

                                @Override
                                public void onError(Throwable throwable, String errorMessage) {
                                    failure.set(Error.forThrowable(errorMessage, throwable).withPrefix("Failed to read the inventory: "));
                                    page.complete(PagedFetcher.FetchResult.forFinished());
                                }
                            });
                            return page;
                        }),
                items -> {
                    final Error error = failure.get();
                    if (error != null) {
                        return Either.<BillingResult, List<XInventory.Item>>left(error.toBillingResult());
                    }
                    return Either.<BillingResult, List<XInventory.Item>>right(items.orElseGet(ArrayList::new));
                },
                threadPool.getExecutorService());
    }

    /**
     * The same purchase a billing flow makes for the order: signature and token from the invoice
     * and order IDs.
     */
    private static Either<Error, Purchase> createPurchase(XInventory.Item item) {
        final Optional<NonEmptyString> sku = NonEmptyString.of(item.getSku());
        final UUID signature = Purchase.generateSignature(item.getInvoiceId(), item.getOrderId());
        if (!sku.isPresent() || signature == null) {
            return Either.left(Error.of("An inventory item cannot become a purchase (sku=%s invoice_id=%d order_id=%d)",
                    item.getSku(), item.getInvoiceId(), item.getOrderId()));
        }
        return Purchase.createForPrivonor(sku.get(), signature, item.getInvoiceId(), item.getOrderId(),
                        null, null, null, null, null, null)
                .mapLeft(v -> Error.forMessage(v.getDebugMessage()));
    }
}
