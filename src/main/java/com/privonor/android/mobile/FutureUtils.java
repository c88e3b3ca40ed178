package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The {@link Either} operations lifted onto futures. Forms taking an {@link Executor} run the
 * function on it; forms without one run it on the thread that completes the future, or at once on
 * the caller's when the future is already complete. Only a normal completion reaches the
 * functions; an exceptional one passes through untouched.
 */
final class FutureUtils {

    /**
     * Completes with a left value. A future that is already complete keeps its first value.
     */
    public static <L, R> void completeAsLeft(@NonNull CompletableFuture<Either<L, R>> future, L value) {
        future.complete(Either.left(value));
    }

    /**
     * Completes with a right value. A future that is already complete keeps its first value.
     */
    public static <L, R> void completeAsRight(@NonNull CompletableFuture<Either<L, R>> future, R value) {
        future.complete(Either.right(value));
    }

    /**
     * Completes with a left {@link Error} holding the already formatted message.
     */
    public static <R> void completeAsError(@NonNull CompletableFuture<Either<Error, R>> future,
                                           @NonNull String message) {
        completeAsLeft(future, Error.forMessage(message));
    }

    public static <R> void completeAsError(@NonNull CompletableFuture<Either<Error, R>> future,
                                           @NonNull String message,
                                           @Nullable Throwable throwable) {
        completeAsLeft(future, Error.forThrowable(message, throwable));
    }

    @NonNull
    public static <L, R> CompletableFuture<Either<L, R>> completedAsLeft(L value) {
        return CompletableFuture.completedFuture(Either.left(value));
    }

    @NonNull
    public static <L, R> CompletableFuture<Either<L, R>> completedAsRight(R value) {
        return CompletableFuture.completedFuture(Either.right(value));
    }

    @NonNull
    public static CompletableFuture<Boolean> completedAsTrue() {
        return CompletableFuture.completedFuture(true);
    }

    @NonNull
    public static CompletableFuture<Boolean> completedAsFalse() {
        return CompletableFuture.completedFuture(false);
    }

    @NonNull
    public static <T, U> CompletableFuture<U> map(@NonNull CompletableFuture<T> future,
                                                  @NonNull Function<? super T, ? extends U> fn) {
        return future.thenApply(fn);
    }

    @NonNull
    public static <T, U> CompletableFuture<U> map(@NonNull CompletableFuture<T> future,
                                                  @NonNull Function<? super T, ? extends U> fn,
                                                  @NonNull Executor executor) {
        return future.thenApplyAsync(fn, executor);
    }

    @NonNull
    public static <T, U> CompletableFuture<U> flatMap(@NonNull CompletableFuture<T> future,
                                                      @NonNull Function<? super T, ? extends CompletionStage<U>> fn,
                                                      @NonNull Executor executor) {
        return future.thenComposeAsync(fn, executor);
    }

    @NonNull
    public static <L, R, L2> CompletableFuture<Either<L2, R>> mapLeft(@NonNull CompletableFuture<Either<L, R>> future,
                                                                      @NonNull Function<L, L2> fn,
                                                                      @NonNull Executor executor) {
        return map(future, either -> either.mapLeft(fn), executor);
    }

    @NonNull
    public static <L, R, R2> CompletableFuture<Either<L, R2>> mapRight(@NonNull CompletableFuture<Either<L, R>> future,
                                                                       @NonNull Function<R, R2> fn,
                                                                       @NonNull Executor executor) {
        return map(future, either -> either.mapRight(fn), executor);
    }

    /**
     * A right passes through and fn is not called; fn runs only on a left.
     */
    @NonNull
    public static <L, R, L2> CompletableFuture<Either<L2, R>> flatMapLeft(@NonNull CompletableFuture<Either<L, R>> future,
                                                                          @NonNull Function<L, CompletableFuture<Either<L2, R>>> fn) {
        return future.thenCompose(either -> either.fold(fn, FutureUtils::completedAsRight));
    }

    @NonNull
    public static <L, R, L2> CompletableFuture<Either<L2, R>> flatMapLeft(@NonNull CompletableFuture<Either<L, R>> future,
                                                                          @NonNull Function<L, CompletableFuture<Either<L2, R>>> fn,
                                                                          @NonNull Executor executor) {
        return future.thenComposeAsync(either -> either.fold(fn, FutureUtils::completedAsRight), executor);
    }

    /**
     * A left passes through and fn is not called; fn runs only on a right.
     */
    @NonNull
    public static <L, R, R2> CompletableFuture<Either<L, R2>> flatMapRight(@NonNull CompletableFuture<Either<L, R>> future,
                                                                           @NonNull Function<R, CompletableFuture<Either<L, R2>>> fn,
                                                                           @NonNull Executor executor) {
        return future.thenComposeAsync(either -> either.fold(FutureUtils::completedAsLeft, fn), executor);
    }

    @NonNull
    public static <L, R, U> CompletableFuture<U> fold(@NonNull CompletableFuture<Either<L, R>> future,
                                                      @NonNull Function<L, ? extends U> onLeft,
                                                      @NonNull Function<R, ? extends U> onRight,
                                                      @NonNull Executor executor) {
        return map(future, either -> either.fold(onLeft, onRight), executor);
    }

    public static <L, R> void voidFold(@NonNull CompletableFuture<Either<L, R>> future,
                                       @NonNull Consumer<? super L> onLeft,
                                       @NonNull Consumer<? super R> onRight) {
        future.thenAccept(either -> either.voidFold(onLeft, onRight));
    }

    public static <L, R> void voidFold(@NonNull CompletableFuture<Either<L, R>> future,
                                       @NonNull Consumer<? super L> onLeft,
                                       @NonNull Consumer<? super R> onRight,
                                       @NonNull Executor executor) {
        future.thenAcceptAsync(either -> either.voidFold(onLeft, onRight), executor);
    }

    public static <T> void ifCompleted(@NonNull CompletableFuture<T> future,
                                       @NonNull Consumer<? super T> consumer) {
        future.thenAccept(consumer);
    }

    /**
     * Once the executor is shut down, a consumer that was not yet handed to it is not called.
     */
    public static <T> void ifCompleted(@NonNull CompletableFuture<T> future,
                                       @NonNull Consumer<? super T> consumer,
                                       @NonNull Executor executor) {
        future.thenAcceptAsync(consumer, executor);
    }

    /**
     * @see #runWithRetry(Supplier, AsyncRetryScheduler.RetryPolicy, AsyncRetryScheduler.Canceller, Executor)
     */
    @NonNull
    public static <R> CompletableFuture<Either<BillingResult, R>> runWithRetry(
            @NonNull Supplier<CompletableFuture<Either<BillingResult, R>>> attempt,
            @NonNull AsyncRetryScheduler.RetryPolicy policy,
            @NonNull Executor executor) {
        return runWithRetry(attempt, policy, null, executor);
    }

    /**
     * Runs attempt through {@link AsyncRetryScheduler}: a right ends the run, a recoverable left
     * asks for another attempt and any other left terminates the run. A cancel seen before an
     * attempt or a retry gives the shared {@link BillingResultHelper#USER_CANCELED} instance; one
     * that lands while an attempt waits to run gives an error (code 6). When the attempts run out,
     * the policy's own onExhausted result is reported if it has one, otherwise the last attempt's
     * failure.
     */
    @NonNull
    public static <R> CompletableFuture<Either<BillingResult, R>> runWithRetry(
            @NonNull Supplier<CompletableFuture<Either<BillingResult, R>>> attempt,
            @NonNull AsyncRetryScheduler.RetryPolicy policy,
            @Nullable AsyncRetryScheduler.Canceller canceller,
            @NonNull Executor executor) {
        final AtomicReference<BillingResult> lastFailure = new AtomicReference<>();
        final AsyncRetryScheduler.RetryPolicy effectivePolicy = policy.getOnExhausted() == null
                ? policy.withOnExhausted(lastFailure::get)
                : policy;
        return map(
                AsyncRetryScheduler.run(
                        effectivePolicy,
                        canceller,
                        () -> map(
                                attempt.get(),
                                result -> result.<AsyncRetryScheduler.Action>mapLeft(failure -> {
                                    lastFailure.set(failure);
                                    return failure.isRecoverable()
                                            ? AsyncRetryScheduler.Action.forTryAgain()
                                            : AsyncRetryScheduler.Action.forTerminate(failure.getDebugMessage());
                                }),
                                executor)),
                result -> result.mapLeft(AsyncRetryScheduler.Failure::toBillingResult),
                executor);
    }
}
