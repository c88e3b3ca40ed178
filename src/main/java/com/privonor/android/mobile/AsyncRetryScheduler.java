/*
 * Runs an asynchronous operation that returns either a success value or an Action, and retries it
 * on a timer for as long as a retry policy yields a next attempt. runImpl queues the operation on
 * the common pool and reads the Action it returns; for TryAgain it asks the current IRetryAttempt
 * for a successor, whose delay sets when the shared scheduler thread calls runImpl again. Each
 * nested result is forwarded into the caller's future, and a Canceller flag is read between steps.
 * Every run ends as a value or as one of four Failure kinds, which map to billing results.
 */
package com.privonor.android.mobile;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

final class AsyncRetryScheduler {

    /**
     * Shared by every run; it only waits out retry delays and calls runImpl, which hands the
     * operation itself to the common pool, so one thread can serve all pending retries.
     */
    private static final ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Runs an asynchronous operation {@code supplier}, possibly doing retry attempts if the
     * operation doesn't succeed immediately and if a repeat attempt agreement can be reached.
     * Retry attempts are scheduled on a separate single thread executor.
     *
     * @param policy             a retry policy, pass {@code null} to use default (a reasonable one)
     * @param canceller          a canceller interface to allow external job cancellation, pass
     *                           {@code null} to disable this functionality
     * @param supplier           an asynchronous operation to execute immediately
     * @param <T>                type of successful result
     */
    public static <T> CompletableFuture<Either<Failure, T>> run(
            RetryPolicy policy,
            Canceller canceller,
            Supplier<CompletableFuture<Either<Action, T>>> supplier) {
        // A null policy means the default exponential one: 0.5 s base, 3 s cap, up to 0.1 s random
        // extra, at most 3 retries.
        if (policy == null) {
            policy = DefaultRetryPolicyHolder.INSTANCE;
        }
        // The policy also acts as the first attempt, but its own delay is not applied, because the
        // operation starts right away.
        return runImpl(policy, canceller, supplier);
    }

    /**
     * @see #run(RetryPolicy, Canceller, Supplier)
     */
    public static <T> CompletableFuture<Either<Failure, T>> run(
            RetryPolicy policy,
            Supplier<CompletableFuture<Either<Action, T>>> supplier) {
        // With no canceller, the shared default Canceller is used.
        return run(policy, null, supplier);
    }

    /**
     * @see #run(RetryPolicy, Canceller, Supplier)
     */
    public static <T> CompletableFuture<Either<Failure, T>> run(
            Canceller canceller,
            Supplier<CompletableFuture<Either<Action, T>>> supplier) {
        // run replaces the null policy with the default one.
        return run(null, canceller, supplier);
    }

    /**
     * @see #run(RetryPolicy, Canceller, Supplier)
     */
    public static <T> CompletableFuture<Either<Failure, T>> run(
            Supplier<CompletableFuture<Either<Action, T>>> supplier) {
        return run(null, null, supplier);
    }

    /**
     * Starts one attempt and returns a future that this attempt completes, or that a later attempt
     * completes through the recursive call; attempt is consulted only when the operation asks for
     * TryAgain.
     */
    static <T> CompletableFuture<Either<Failure, T>> runImpl(
            IRetryAttempt attempt,
            Canceller canceller,
            Supplier<CompletableFuture<Either<Action, T>>> supplier) {
        final CompletableFuture<Either<Failure, T>> future = new CompletableFuture<>();
        // Without a canceller, all such runs share one Canceller instance, and none of this file's
        // code cancels it.
        if (canceller == null) {
            canceller = Canceller.DefaultInstanceHolder.INSTANCE;
        }
        // This check runs before anything is queued, so an already cancelled job finishes at once
        // as Cancelled, on the caller's thread.
        if (canceller.isCancelled()) {
            FutureUtils.completeAsLeft(future, Failure.Cancelled.InstanceHolder.INSTANCE);
            return future;
        }
        final Canceller effectiveCanceller = canceller;
        // Without an executor argument the task runs on the common fork-join pool, so
        // supplier.get() does not run on the caller's thread.
        CompletableFuture.runAsync(() -> {
            // Since this will be asynchronously queued, avoid doing any work when cancellation
            // occurred in the meantime
            if (effectiveCanceller.isCancelled()) {
                // A cancel seen here, after queueing, ends the job as the default Terminated
                // rather than Cancelled, so toBillingResult reports ERROR with the text Terminated
                // instead of USER_CANCELED.
                FutureUtils.completeAsLeft(future, Failure.Terminated.getDefault());
                return;
            }
            // The left handler receives the Action the operation returned, and the right handler
            // receives its success value.
            FutureUtils.voidFold(supplier.get(), action -> {
                // TryAgain either schedules the successor attempt or, when attempt.tryAgain() is
                // empty, ends as Exhausted. In that case the policy's onExhausted supplier, if one
                // is set, is evaluated at that moment to give the billing result override.
                if (action instanceof Action.TryAgain) {
                    // Suppose a cancellation occurred in-between, abort the job
                    if (effectiveCanceller.isCancelled()) {
                        FutureUtils.completeAsLeft(future, Failure.Cancelled.InstanceHolder.INSTANCE);
                        return;
                    }
                    // Until these is any more attempts available
                    OptionalUtils.voidFold(
                            attempt.tryAgain(),
                            nextAttempt -> {
                                // nextAttempt is the successor policy; it carries the delay to
                                // wait and the same onExhausted supplier.
                                Logger.debug("[AsyncRetryScheduler] Re-scheduling [%s]", nextAttempt.toString());
                                // The delay in milliseconds is the float seconds times 1000,
                                // truncated: about 1.3591 s becomes 1359 ms. The recursive runImpl
                                // checks cancellation again, so a cancel during the wait ends as
                                // Cancelled.
                                scheduledExecutorService.schedule(() -> {
                                    // Each retry makes its own future, so a run with three retries
                                    // nests three futures, and the final result travels back to
                                    // the outermost one.
                                    CompletableFuture<Either<Failure, T>> retryFuture =
                                            runImpl(nextAttempt, effectiveCanceller, supplier);
                                    // Any failure that may have occurred will be forwarded
                                    FutureUtils.ifCompleted(retryFuture, future::complete);
                                }, (long) (nextAttempt.getTimeoutInSecs() * 1000.0f), TimeUnit.MILLISECONDS);
                            },
                            () -> FutureUtils.completeAsLeft(future, Failure.Exhausted
                                    .getInstance()
                                    .withBillingResultOverride(
                                            attempt.getOnExhausted() != null
                                                    ? attempt.getOnExhausted().get()
                                                    : null)));
                } else if (action instanceof Action.Terminate) {
                    // A Terminate with a message becomes a Terminated carrying it; without one,
                    // the shared default Terminated is used.
                    FutureUtils.completeAsLeft(future, Failure.Terminated.of((Action.Terminate) action));
                } else {
                    // Any other Action subclass ends as Aborted, with an error naming that class.
                    FutureUtils.completeAsLeft(future, new Failure.Aborted(Error.of(
                            "Unsupported async retry scheduler action: '%s'", action.getClass().getSimpleName())));
                }
            }, value -> {
                // Success completes the future immediately, with no further cancellation check.
                FutureUtils.completeAsRight(future, value);
            });
        });
        // Returned before the operation has run, except on the early cancel path above.
        return future;
    }

    /**
     * One-way cancellation flag shared between a caller and a running job. The AtomicBoolean makes
     * a cancel from any thread visible to the pool and scheduler threads; there is no reset, so a
     * cancelled instance cancels every later run it is passed to.
     */
    public static final class Canceller {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        private boolean isCancelled() {
            return cancelled.get();
        }

        public void cancel() {
            cancelled.set(true);
        }

        private static final class DefaultInstanceHolder {
            public static final Canceller INSTANCE = new Canceller();
        }
    }

    /**
     * Four outcomes; fold dispatches on the concrete type in the order Aborted, Exhausted,
     * Terminated, and Cancelled takes whatever remains.
     */
    public static abstract class Failure {
        public static final class Aborted extends Failure {

            public final Error error;

            Aborted(Error error) {this.error = error;}

            @Override
            public String toString() {
                return "Aborted: " + error;
            }
        }

        /**
         * The shared instance has no override. withBillingResultOverride returns a fresh copy, and
         * the field is final, so one run's override never alters the shared instance.
         */
        public static final class Exhausted extends Failure {

            private static final class InstanceHolder {
                public static final Exhausted instance = new Exhausted(null);
            }

            public static Exhausted getInstance() {return InstanceHolder.instance;}

            private final BillingResult billingResultOverride;

            private Exhausted(BillingResult billingResultOverride) {
                this.billingResultOverride = billingResultOverride;
            }

            Optional<BillingResult> getBillingResultOverride() {
                return Optional.ofNullable(billingResultOverride);
            }

            @Override
            public String toString() {
                return "Exhausted";
            }

            public Exhausted withBillingResultOverride(BillingResult billingResult) {
                return new Exhausted(billingResult);
            }
        }

        public static final class Terminated extends Failure {

            private static final class DefaultInstanceHolder {
                public static final Terminated INSTANCE = new Terminated();
            }

            public static Terminated getDefault() {return DefaultInstanceHolder.INSTANCE;}

            /**
             * Shares the message-less default instead of allocating when the Terminate has no
             * message.
             */
            public static Terminated of(Action.Terminate terminate) {
                return OptionalUtils.fold(
                        terminate.getMessage(),
                        Terminated::new,
                        () -> DefaultInstanceHolder.INSTANCE);
            }

            private final String message;

            private Terminated() {
                this(null);
            }

            private Terminated(String message) {
                this.message = message;
            }

            public Optional<String> getMessage() {
                return NonEmptyString.of(message).map(NonEmptyString::getString);
            }

            @Override
            public String toString() {
                // This text is what toBillingResult reports as the debug message for a Terminated
                // failure.
                return getMessage().orElse("Terminated");
            }
        }

        /**
         * Produced only for a cancel seen before queueing or after a TryAgain; a cancel noticed at
         * the start of the queued task gives Terminated instead.
         */
        public static final class Cancelled extends Failure {
            private static final class InstanceHolder {
                public static final Cancelled INSTANCE = new Cancelled();
            }
        }

        public <T> T fold(
                Function<Aborted, T> a,
                Function<Exhausted, T> e,
                Function<Terminated, T> t,
                Function<Cancelled, T> c) {
            if (this instanceof Aborted) {
                return a.apply((Aborted) this);
            } else if (this instanceof Exhausted) {
                return e.apply((Exhausted) this);
            } else if (this instanceof Terminated) {
                return t.apply((Terminated) this);
            } else {
                // Any Failure that is not one of the first three is cast to Cancelled.
                return c.apply((Cancelled) this);
            }
        }

        /**
         * Aborted gives the error's own billing result. Exhausted gives the policy override, or
         * else ERROR with Exhausted all retries. Terminated gives ERROR with its text, and
         * Cancelled gives USER_CANCELED.
         */
        public BillingResult toBillingResult() {
            return fold(
                    a -> a.error.toBillingResult(),
                    e -> e.getBillingResultOverride()
                            .orElse(BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Exhausted all retries")),
                    t -> BillingResult.create(BillingClient.BillingResponseCode.ERROR, t.toString()),
                    c -> BillingResultHelper.USER_CANCELED);
        }
    }

    /**
     * The operation returns an Action on the left to steer the scheduler: TryAgain asks for
     * another attempt, and Terminate stops with an optional message.
     */
    public static abstract class Action {

        public static final class Terminate extends Action {
            private static final Terminate INSTANCE = new Terminate();

            private final String message;

            private Terminate() {
                this(null);
            }

            private Terminate(String message) {
                this.message = message;
            }

            public Optional<String> getMessage() {
                return Optional.ofNullable(message);
            }
        }

        public static final class TryAgain extends Action {
            private static final TryAgain INSTANCE = new TryAgain();
        }

        /**
         * Returns the shared message-less instance, so the scheduler reports the default
         * Terminated.
         */
        public static Terminate forTerminate() {
            return Terminate.INSTANCE;
        }

        public static TryAgain forTryAgain() {
            return TryAgain.INSTANCE;
        }

        /**
         * Uses only the error's message; a null message gives the same outcome as the no-argument
         * form.
         */
        public static Terminate forTerminate(Error error) {
            return forTerminate(error.message);
        }

        public static Terminate forTerminate(String errorMessage) {
            return new Terminate(errorMessage);
        }
    }

    /**
     * Fields are final and tryAgain builds a new successor, so one policy object can start any
     * number of runs, each with its own chain of attempts.
     */
    public static abstract class RetryPolicy extends IRetryAttempt {

        /**
         * Waits the same delay before every retry.
         */
        public static final class Constant extends RetryPolicy {
            private final int attemptIndex;
            private final int maxNumAttempts;
            private final float delayBetweenAttemptsInSecs;

            private Constant(
                    int attemptIndex,
                    int maxNumAttempts,
                    float delayBetweenAttemptsInSecs,
                    Supplier<BillingResult> onExhausted) {
                super(onExhausted);
                this.attemptIndex = attemptIndex;
                this.maxNumAttempts = maxNumAttempts;
                this.delayBetweenAttemptsInSecs = delayBetweenAttemptsInSecs;
            }

            @Override
            float getTimeoutInSecs() {
                return delayBetweenAttemptsInSecs;
            }

            @Override
            public String toString() {
                return String.format(Locale.getDefault(),
                        "%s (attemptIndex=%d maxNumAttempts=%d delayBetweenAttemptsInSecs=%f)",
                        this.getClass().getSimpleName(),
                        this.attemptIndex,
                        this.maxNumAttempts,
                        this.delayBetweenAttemptsInSecs);
            }

            @Override
            Optional<IRetryAttempt> tryAgain() {
                final int nextAttemptIndex = attemptIndex + 1;
                // maxNumAttempts counts all calls, the first included. From index 0 with
                // maxNumAttempts 3, tryAgain gives indices 1 and 2, then nothing, so there are
                // three calls; 1 or less allows no retry.
                return OptionalUtils.of(
                        nextAttemptIndex < maxNumAttempts,
                        () -> new Constant(nextAttemptIndex, maxNumAttempts, delayBetweenAttemptsInSecs, getOnExhausted()));
            }

            /**
             * Keeps the current index, so a policy already partway through its attempts continues
             * from there with the new supplier.
             */
            @Override
            public RetryPolicy withOnExhausted(Supplier<BillingResult> onExhausted) {
                return new Constant(attemptIndex, maxNumAttempts, delayBetweenAttemptsInSecs, onExhausted);
            }
        }

        /**
         * Unlike Constant, maxNumAttempts here counts retries only, and null means no limit.
         */
        public static final class Exponential extends RetryPolicy {

            /* Base delay */
            private final float baseDelayInSecs;
            /* Maximum delay that can be reached */
            private final float maxDelayInSecs;
            /* Upper bound of a random extra delay */
            private final float maxRandomExtraDelayInSecs;
            /* Maximum number of attempts to try before giving up */
            private final Integer maxNumAttempts;
            /* A zero-based attempt index, will count how many times {@code tryAgain()} was invoked */
            private final int attemptIndex;
            /* Delay before running this attempt */
            private final float nextDelayInSecs;

            private Exponential(
                    float baseDelayInSecs,
                    float maxDelayInSecs,
                    float maxRandomExtraDelayInSecs,
                    Integer maxNumAttempts,
                    int currentAttemptIndex,
                    float nextDelayInSecs,
                    Supplier<BillingResult> onExhausted) {
                super(onExhausted);
                this.baseDelayInSecs = baseDelayInSecs;
                this.maxDelayInSecs = maxDelayInSecs;
                this.maxRandomExtraDelayInSecs = maxRandomExtraDelayInSecs;
                this.maxNumAttempts = maxNumAttempts;
                this.attemptIndex = currentAttemptIndex;
                this.nextDelayInSecs = nextDelayInSecs;
            }

            @Override
            float getTimeoutInSecs() {
                return nextDelayInSecs;
            }

            @Override
            public String toString() {
                return String.format(Locale.getDefault(),
                        "%s (attemptIndex=%d nextDelayInSecs=%f maxNumAttempts=%s maxDelayInSecs=%f maxRandomExtraDelayInSecs=%f)",
                        this.getClass().getSimpleName(),
                        this.attemptIndex,
                        this.nextDelayInSecs,
                        this.maxNumAttempts != null ? String.valueOf(this.maxNumAttempts) : "<unlimited>",
                        this.maxDelayInSecs,
                        this.maxRandomExtraDelayInSecs);
            }

            @Override
            Optional<IRetryAttempt> tryAgain() {
                final int nextAttemptIndex = attemptIndex + 1;
                // From index 0 with maxNumAttempts 3, tryAgain succeeds for indices 1, 2 and 3 and
                // is empty when 4 would follow, so the operation runs four times.
                if (maxNumAttempts != null &&
                        nextAttemptIndex > maxNumAttempts) {
                    // Attempt count exceeded
                    return Optional.empty();
                }
                // Generate a random extra delay
                final float randomExtraDelayInSecs = maxRandomExtraDelayInSecs > 0.0f ?
                        MiscUtils.randomInclusive(maxRandomExtraDelayInSecs) :
                        0.0f;
                // The delay grows as base * e^attemptIndex and is capped at maxDelayInSecs unless
                // that is not positive (no maximum); the random extra delay comes on top. With the
                // default 0.5/3.0, the retries wait 0.5 s, then 1.36 s, then 3.0 s (3.69 capped),
                // each plus up to 0.1 s.
                final double nextDelay;
                // The stored delay includes the random extra, so once a delay reaches the cap (for
                // example 3.0 plus 0.05), every later delay stays at the cap. Without a positive
                // cap the escalation continues: base 0.5 at index 5 gives 0.5·e^5, about 74.2 s.
                if (maxDelayInSecs > 0.0f &&
                        nextDelayInSecs >= maxDelayInSecs) {
                    // This was the final delay to reach, stay here
                    nextDelay = maxDelayInSecs;
                } else {
                    // Keep escalating the delay
                    nextDelay = baseDelayInSecs * Math.exp(attemptIndex);
                }
                // The cap is applied again because the escalated value can overshoot it, as 3.69
                // did. The random extra is added after capping, so a delay can exceed
                // maxDelayInSecs by up to that extra.
                return Optional.of(
                        new Exponential(
                                baseDelayInSecs,
                                maxDelayInSecs,
                                maxRandomExtraDelayInSecs,
                                maxNumAttempts,
                                nextAttemptIndex,
                                (float) ((maxDelayInSecs > 0.0f ? Math.min(nextDelay, maxDelayInSecs) : nextDelay) + randomExtraDelayInSecs),
                                getOnExhausted()));
            }

            @Override
            public RetryPolicy withOnExhausted(Supplier<BillingResult> onExhausted) {
                return new Exponential(baseDelayInSecs, maxDelayInSecs, maxRandomExtraDelayInSecs, maxNumAttempts, attemptIndex, nextDelayInSecs, onExhausted);
            }
        }

        /**
         * Starts at index 0: the first call happens at once, and each later one waits
         * delayBetweenAttemptsInSecs.
         */
        public static Constant forConstant(
                int maxNumAttempts,
                float delayBetweenAttemptsInSecs) {
            return new Constant(0, maxNumAttempts, delayBetweenAttemptsInSecs, null);
        }

        /**
         * A non-positive maxDelayInSecs means no cap, and a non-positive maxRandomExtraDelayInSecs
         * means no random extra. The chain starts at index 0 with delay 0, which is never waited.
         */
        public static Exponential forExponential(
                float baseDelayInSecs,
                float maxDelayInSecs,
                float maxRandomExtraDelayInSecs,
                Integer maxNumAttempts) {
            return new Exponential(
                    baseDelayInSecs,
                    maxDelayInSecs,
                    maxRandomExtraDelayInSecs,
                    maxNumAttempts,
                    0,
                    0.0f,
                    null);
        }

        /* When operation did not succeed after using preceding policy and all attempts have been exhausted */
        private final Supplier<BillingResult> onExhausted;

        protected RetryPolicy(Supplier<BillingResult> onExhausted) {
            this.onExhausted = onExhausted;
        }

        @Override
        Supplier<BillingResult> getOnExhausted() {
            return onExhausted;
        }

        /**
         * Converts profile milliseconds to seconds, so 1500 ms becomes 1.5 s. A missing max
         * interval or random extra becomes -1, which Exponential reads as no cap or no extra;
         * requireNonNull throws if the fold produces null.
         */
        public static RetryPolicy fromProfile(RetryProfile retryProfile) {
            return Objects.requireNonNull(
                    retryProfile.fold(
                            p -> forConstant(
                                    p.getMaxNumAttempts(),
                                    // [ms] -> [s]
                                    p.getIntervalMillis() / 1000.0f),
                            p -> forExponential(
                                    // [ms] -> [s]
                                    p.getBaseIntervalMillis() / 1000.0f,
                                    (p.getMaxIntervalMillis() != null ?
                                            // [ms] -> [s]
                                            p.getMaxIntervalMillis() / 1000.0f :
                                            -1.0f),
                                    (p.getMaxRandomExtraDelayMillis() != null ?
                                            // [ms] -> [s]
                                            p.getMaxRandomExtraDelayMillis() / 1000.0f :
                                            -1.0f),
                                    p.getMaxNumAttempts())));
        }

        public static RetryPolicy fromRetryPolicies(
                RetryPolicies retryPolicies,
                Function<RetryPolicies, RetryProfile> profileSelector,
                Supplier<RetryProfile> defaultRetryProfile) {
            // Uses the first profile available: the one profileSelector returns from
            // retryPolicies, else retryPolicies' default override, else the value of
            // defaultRetryProfile. When none exists, including for a null retryPolicies and a null
            // supplier, the built-in default policy is used.
            return OptionalUtils
                    .or(
                            Optional.ofNullable(retryPolicies)
                                    .flatMap(p -> {
                                        final RetryProfile retryProfile = profileSelector.apply(p);
                                        return Optional.ofNullable(retryProfile != null ?
                                                retryProfile :
                                                p.getDefaultRetryProfileOverride());
                                    }),
                            () -> Optional.ofNullable(defaultRetryProfile)
                                    .flatMap(f -> Optional.ofNullable(f.get())))
                    .map(RetryPolicy::fromProfile)
                    .orElse(DefaultRetryPolicyHolder.INSTANCE);
        }

    }

    /**
     * One step of a retry chain. getTimeoutInSecs is the wait before this step runs, tryAgain
     * yields the next step or nothing once retries are used up, and getOnExhausted supplies the
     * billing result reported then.
     */
    abstract static class IRetryAttempt {

        abstract Supplier<BillingResult> getOnExhausted();

        abstract float/*seconds*/
        getTimeoutInSecs();

        abstract Optional<IRetryAttempt> tryAgain();

        public abstract RetryPolicy withOnExhausted(Supplier<BillingResult> onExhausted);
    }

    private static final class DefaultRetryPolicyHolder {
        /**
         * The limit of 3 means three retries after the first call, since Exponential counts
         * retries only.
         */
        public static final RetryPolicy INSTANCE = RetryPolicy.forExponential(0.5f, 3.0f, 0.1f, 3);
    }

}
