package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Describes a period for querying events
 */
public final class EventQueryPeriod {
    /**
     * Create a custom period
     * @param periodMillis - Positive period in milliseconds
     * @return Either an error, or the {@link EventQueryPeriod}
     */
    @NonNull
    @SuppressWarnings("ConstantConditions")
    public static Either<Error, EventQueryPeriod> create(long periodMillis) {
        // Zero and negatives give a left: create(0) and create(-5) both fail, while create(250)
        // gives a right holding 250.
        return Either.ofBoolean(
                periodMillis > 0,
                () -> Error.of("Period must be greater than 0"),
                () -> new EventQueryPeriod(periodMillis));
    }

    /**
     * Get a period with 1 millisecond repetition
     * @return {@link EventQueryPeriod}
     */
    @NonNull
    public static EventQueryPeriod one() {
        return OnePeriodHolder.instance;
    }

    private final long periodMillis;

    /**
     * Package-private and unchecked, so callers in the package must pass a positive value
     * themselves, as one() does with 1.
     */
    EventQueryPeriod(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof and returns false.
        if(!(o instanceof EventQueryPeriod)) return false;
        EventQueryPeriod other = (EventQueryPeriod) o;
        return this.periodMillis == other.periodMillis;
    }

    /**
     * Get the period in milliseconds
     * @return Millisecond period
     */
    public long getPeriodMillis() {
        return periodMillis;
    }

    /**
     * Compare the period
     * @param other - The other period
     * @return True if this is bigger than other
     */
    public boolean greater(@NonNull EventQueryPeriod other) {
        return this.periodMillis > other.periodMillis;
    }

    @Override
    public int hashCode() {
        // Hashes only periodMillis, matching equals.
        return Long.hashCode(periodMillis);
    }

    private static final class OnePeriodHolder {
        public static final EventQueryPeriod instance = new EventQueryPeriod(1);
    }
}
