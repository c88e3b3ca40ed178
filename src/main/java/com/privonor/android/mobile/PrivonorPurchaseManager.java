package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Reads and consumes the user's purchases, and finishes a billing flow whose payment page
 * returned COMPLETED. With events configured purchases arrive through the event manager
 * ({@link PrivonorPurchaseManagerEvents}), otherwise they are read from the inventory
 * ({@link PrivonorPurchaseManagerInventory}).
 */
abstract class PrivonorPurchaseManager {

    /** The purchases a query found. */
    static final class QueryResult {
        private final List<Purchase> purchases;

        QueryResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        List<Purchase> getPurchases() {
            return purchases;
        }
    }

    abstract CompletableFuture<Either<BillingResult, QueryResult>> query(AuthToken token,
                                                                         QueryPurchasesParams params,
                                                                         AsyncRetryScheduler.RetryPolicy retryPolicy,
                                                                         ThreadPool threadPool,
                                                                         @Nullable Consumer<StartStopWatch> stopwatchScheduler);

    /** Consumes the purchase the decoded token names; the right value is the consumed token. */
    abstract CompletableFuture<Either<BillingResult, String>> consume(AuthToken token,
                                                                      ConsumeParams params,
                                                                      DecodedPurchaseTokenPrivonor decodedToken,
                                                                      AsyncRetryScheduler.RetryPolicy retryPolicy,
                                                                      ThreadPool threadPool,
                                                                      @Nullable Consumer<StartStopWatch> stopwatchScheduler);

    /**
     * Called when the payment page returned COMPLETED. Empty means the flow succeeded without
     * purchases to report to the listener.
     */
    abstract Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            XPayments.Result result,
            OrderInfo orderInfo,
            BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createBillingFlowResult);
}
