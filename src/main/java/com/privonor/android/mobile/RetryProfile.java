package com.privonor.android.mobile;

import java.util.function.Function;

/**
 * Defines a data structure that describes retrying behavior in a general way without assuming what it is applied to.
 * <p>
 * In effect, a retry profile defines a series of retry/wait pairs, where the retry part is the maximum number of retries
 * that is allowed to be spent in total, and the wait part is the amount of time to wait before the next retry.
 */
public abstract class RetryProfile {

    /**
     * Creates a new exponential back-out retry profile.
     *
     * @param maxNumAttempts     defines how many times the operation will be retried
     * @param baseIntervalMillis base interval to use in the exponential formula
     * @return exponential retry profile for passed parameters
     */
    public static ExponentialBackout exponentialBackout(PositiveInteger maxNumAttempts, PositiveInteger baseIntervalMillis) {
        // Both the cap and the random extra delay are left null, meaning no cap and no added
        // jitter.
        return exponentialBackout(maxNumAttempts, baseIntervalMillis, null, null);
    }

    /**
     * Creates a new exponential back-out retry profile.
     *
     * @param maxNumAttempts        defines how many times the operation will be retried
     * @param baseIntervalMillis    base interval to use in the exponential formula
     * @param maxIntervalMillis     caps the interval at the specified value
     * @return exponential retry profile for passed parameters
     */
    public static ExponentialBackout exponentialBackout(
            PositiveInteger maxNumAttempts,
            PositiveInteger baseIntervalMillis,
            PositiveInteger maxIntervalMillis
    ) {
        // The random extra delay is left null, so no jitter is added.
        return exponentialBackout(maxNumAttempts, baseIntervalMillis, maxIntervalMillis, null);
    }

    /**
     * Creates a new exponential back-out retry profile.
     *
     * @param maxNumAttempts            defines how many times the operation will be retried
     * @param baseIntervalMillis        base interval to use in the exponential formula
     * @param maxIntervalMillis         caps the interval at the specified value
     * @param maxRandomExtraDelayMillis defines a maximum for additional random value to add to resulting interval
     * @return exponential retry profile for passed parameters
     */
    public static ExponentialBackout exponentialBackout(
            PositiveInteger maxNumAttempts,
            PositiveInteger baseIntervalMillis,
            PositiveInteger maxIntervalMillis,
            PositiveInteger maxRandomExtraDelayMillis
    ) {
        // No further checks happen here beyond the PositiveInteger type. maxNumAttempts and
        // baseIntervalMillis are dereferenced unconditionally by the getters and toString, so they
        // must not be null. The last two may be null.
        return new ExponentialBackout(maxNumAttempts, baseIntervalMillis, maxIntervalMillis, maxRandomExtraDelayMillis);
    }

    /**
     * @return default instance with maxNumAttempts equal to {@code 12} and intervalMillis equal to {@code 750}
     */
    public static RetryProfile getDefault() {
        return RetryProfileDefaultInstanceHolder.INSTANCE;
    }

    /**
     * @param maxNumAttempts defines how many times the operation will be retried
     * @param intervalMillis defines time to sleep between the retries
     * @return uniform retry profile for passed parameters
     */
    public static Uniform uniform(PositiveInteger maxNumAttempts, PositiveInteger intervalMillis) {
        return new Uniform(maxNumAttempts, intervalMillis);
    }

    /**
     * Function application for an algebraic data type.
     *
     * @return application of the correct lambda
     * @throws IllegalStateException if none of the alternatives match the instance
     */
    <T> T fold(
            Function<Uniform, T> onUniform,
            Function<ExponentialBackout, T> onExponentialBackout
    ) throws IllegalStateException {
        // Both subclasses are final, so at most one branch can match. A new RetryProfile subclass
        // needs its own branch here, or every fold on it throws IllegalStateException.
        if (this instanceof Uniform) {
            return onUniform.apply((Uniform) this);
        } else if (this instanceof ExponentialBackout) {
            return onExponentialBackout.apply((ExponentialBackout) this);
        } else {
            // This is reached only by an instance of a subclass other than Uniform or
            // ExponentialBackout.
            throw new IllegalStateException("Unexpected retry profile");
        }
    }

    /**
     * Retry profile with exponentially increasing interval length.
     */
    public static final class ExponentialBackout extends RetryProfile {

        private final PositiveInteger maxNumAttempts;
        private final PositiveInteger baseIntervalMillis;
        private final PositiveInteger maxIntervalMillis;
        private final PositiveInteger maxRandomExtraDelayMillis;

        private ExponentialBackout(
                PositiveInteger maxNumAttempts,
                PositiveInteger baseIntervalMillis,
                PositiveInteger maxIntervalMillis,
                PositiveInteger maxRandomExtraDelayMillis
        ) {
            this.maxNumAttempts = maxNumAttempts;
            this.baseIntervalMillis = baseIntervalMillis;
            this.maxIntervalMillis = maxIntervalMillis;
            this.maxRandomExtraDelayMillis = maxRandomExtraDelayMillis;
        }

        /**
         * Required values are returned as a primitive int. Optional values below are returned as a
         * nullable Integer.
         */
        public int getBaseIntervalMillis() {
            return baseIntervalMillis.getValue();
        }

        /**
         * Null means the interval has no upper cap.
         */
        public Integer getMaxIntervalMillis() {
            return (maxIntervalMillis != null) ? maxIntervalMillis.getValue() : null;
        }

        public int getMaxNumAttempts() {
            return maxNumAttempts.getValue();
        }

        /**
         * Null means no random extra delay is added.
         */
        public Integer getMaxRandomExtraDelayMillis() {
            return (maxRandomExtraDelayMillis != null) ? maxRandomExtraDelayMillis.getValue() : null;
        }

        @Override
        public String toString() {
            return StringUtils.format(
                    "%s(maxNumAttempts=%d baseIntervalMillis=%d maxIntervalMillis=%s maxRandomExtraDelayMillis=%s)",
                    this.getClass().getSimpleName(),
                    this.maxNumAttempts.getValue(),
                    this.baseIntervalMillis.getValue(),
                    this.maxIntervalMillis != null ? maxIntervalMillis.getValue() : "<none>",
                    this.maxRandomExtraDelayMillis != null ? maxRandomExtraDelayMillis.getValue() : "<none>"
            );
        }
    }

    /**
     * Retry profile with same interval length for each iteration.
     */
    public static final class Uniform extends RetryProfile {

        private final PositiveInteger maxNumAttempts;
        private final PositiveInteger intervalMillis;

        private Uniform(PositiveInteger maxNumAttempts, PositiveInteger intervalMillis) {
            this.maxNumAttempts = maxNumAttempts;
            this.intervalMillis = intervalMillis;
        }

        public int getIntervalMillis() {
            return intervalMillis.getValue();
        }

        public int getMaxNumAttempts() {
            return maxNumAttempts.getValue();
        }

        @Override
        public String toString() {
            // Both values are required, so they are printed with %d directly.
            return StringUtils.format(
                    "%s(maxNumAttempts=%d intervalMillis=%d)",
                    this.getClass().getSimpleName(),
                    this.maxNumAttempts.getValue(),
                    this.intervalMillis.getValue()
            );
        }
    }

    /**
     * Represents default instance with maxNumAttempts equal to {@code 12} and intervalMillis equal to {@code 750}.
     */
    private static final class RetryProfileDefaultInstanceHolder {
        /**
         * The holder class is initialised on the first getDefault call. The profile allows up to
         * 12 attempts with 750 ms between retries, and getDefault returns this same instance each
         * time.
         */
        public static final RetryProfile INSTANCE = uniform(
                PositiveInteger.create(12).getRightOrThrow(),
                PositiveInteger.create(750).getRightOrThrow()
        );
    }
}
