package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Describes how queried events should be read
 */
public final class EventQueryProfile {
    /**
     * Create a custom profile
     * @param period    - The period for reading events
     * @param tickCount - The maximum number of ticks
     * @param timeoutMs - The timeout in milliseconds
     * @return Either an error, or an {@link EventQueryProfile}
     */
    @NonNull
    public static Either<Error, EventQueryProfile> create(
            @NonNull EventQueryPeriod period,
            long tickCount,
            long timeoutMs) {
        // Unlike createN and createTimed, no bounds are checked. Zero or negative counts and
        // timeouts are accepted, and isInfinite treats them as unset.
        return Either.right(new EventQueryProfile(period, tickCount, timeoutMs));
    }

    /**
     * Create an infinite profile, such that the event queries do not expire
     * @param period - The event reading period
     * @return The {@link EventQueryProfile}
     */
    @NonNull
    public static EventQueryProfile createInfinite(@NonNull EventQueryPeriod period) {
        // -1 marks a limit as unset. With both limits unset the profile is infinite.
        return new EventQueryProfile(period, -1, -1);
    }

    /**
     * Create a profile querying event streams n number of times
     * @param period   - The event reading period
     * @param maxCount - The maximum number of ticks
     * @return Either an error, or an {@link EventQueryProfile}
     */
    @SuppressWarnings("ConstantConditions")
    @NonNull
    public static Either<Error, EventQueryProfile> createN(
            @NonNull EventQueryPeriod period,
            long maxCount) {
        // Only the tick limit is set and the timeout stays -1. E.g. createN(p, 3) gives
        // maxTickCount 3, while createN(p, 0) is a left.
        return Either.ofBoolean(
                maxCount > 0,
                () -> Error.of("Maximum period count must be greater than 0"),
                () -> new EventQueryProfile(period, maxCount, -1));
    }

    /**
     * Create a profiling querying event streams for a specified number of milliseconds
     * @param period    - The event reading period
     * @param timeoutMs - The number of milliseconds
     * @return Either an error, or an {@link EventQueryProfile}
     */
    @SuppressWarnings("ConstantConditions")
    @NonNull
    public static Either<Error, EventQueryProfile> createTimed(
            @NonNull EventQueryPeriod period,
            long timeoutMs) {
        // Only the timeout is set and the tick count stays -1. A timeout of 0 or less gives a
        // left.
        return Either.ofBoolean(
                timeoutMs > 0,
                () -> Error.of("Timeout must be greater than 0"),
                () -> new EventQueryProfile(period, -1, timeoutMs));
    }

    /**
     * Get the default {@link EventQueryProfile} which only listens once for a 1 millisecond period
     * @return The default {@link EventQueryProfile}
     */
    @NonNull
    public static EventQueryProfile once() {
        return OnceProfileHolder.instance;
    }

    private final EventQueryPeriod period;
    private final long maxTickCount;
    private final long timeoutMillis;

    private EventQueryProfile(
            @NonNull EventQueryPeriod period,
            long maxTickCount,
            long timeoutMillis) {
        this.period = period;
        this.maxTickCount = maxTickCount;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Describes the maximum number of ticks, or -1 if infinite
     * @return The maximum number of ticks, or -1 if infinite
     */
    public long getMaxTickCount() {
        return maxTickCount;
    }

    /**
     * Describes the period over which each event query should be performed
     * @return The {@link EventQueryPeriod}
     */
    @NonNull
    public EventQueryPeriod getPeriod() {
        return period;
    }

    /**
     * Describes the timeout in milliseconds over which events are listened to
     * @return The timeout in milliseconds, or -1 if infinite
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Check whether this profile has a life span
     * @return True if the lifespan is not finite
     */
    public boolean isInfinite() {
        // Any value of 0 or less counts as unset, not only -1, so one positive limit makes the
        // profile finite. E.g. ticks 5 with timeout -1 is finite, while ticks 0 with timeout 0 is
        // infinite.
        return maxTickCount <= 0 && timeoutMillis <= 0;
    }

    /**
     * Create a new {@link EventQueryProfile} with a custom tick count
     * @param maxTickCount - The maximum tick count
     * @return The {@link EventQueryProfile}
     */
    @NonNull
    public EventQueryProfile withMaxTickCount(long maxTickCount) {
        // Not validated: withMaxTickCount(0) on a profile whose timeout is unset makes it
        // infinite.
        return new EventQueryProfile(period, maxTickCount, timeoutMillis);
    }

    /**
     * Create a new {@link EventQueryProfile} with a custom timeout
     * @param timeoutMillis - The maximum number of milliseconds to listen over
     * @return The {@link EventQueryProfile}
     */
    @NonNull
    public EventQueryProfile withTimeoutMillis(long timeoutMillis) {
        return new EventQueryProfile(period, maxTickCount, timeoutMillis);
    }

    private static final class OnceProfileHolder {
        /**
         * One tick over the 1 ms period with no timeout. It is built on the first once() call.
         */
        public static final EventQueryProfile instance =
                new EventQueryProfile(EventQueryPeriod.one(), 1, -1);
    }
}
