package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.XStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the user's events from the Privonor service and hands them to its listeners. Reading
 * follows the applied query profiles: each profile ticks at its own period from start on, and each
 * tick queries the events, until the profile runs out of ticks or time (infinite profiles never
 * do). While the app is in the background (see {@link FocusMonitor}), or while a query still runs,
 * ticks query nothing and are not counted. Each event goes to the listeners, the one added last
 * first, until one consumes it; the rest are told that it was consumed. The app's listener, added
 * after the purchase manager's, sees every event first.
 */
final class PrivonorEventManager {
    enum ListenerResult {
        /**
         * The event is handled; the listeners after this one do not receive it.
         */
        CONSUME
    }

    /**
     * Receives each event. An empty result passes the event on to the next listener.
     */
    interface IListener {
        @NonNull
        Optional<ListenerResult> onEvent(@NonNull PrivonorEvent event);

        /**
         * Told of an event that a listener asked before this one consumed.
         */
        default void onConsumedBefore(@NonNull PrivonorEvent event) { }
    }

    /**
     * A profile applied under a tag, with its schedule once started. Guarded by the manager.
     */
    private static final class AppliedProfile {
        final EventQueryProfile profile;
        long startMillis = 0L;
        long tickCount = 0L;
        ScheduledFuture<?> future = null;

        AppliedProfile(EventQueryProfile profile) {
            this.profile = profile;
        }
    }

    private final ConfigWithoutIntegration.Common common;
    private final FocusMonitor focusMonitor;
    private final ThreadPool threadPool;
    private final List<IListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AppliedProfile> profiles = new HashMap<>();
    /** Set while a query runs; ticks that come meanwhile are dropped, so queries never overlap. */
    private final AtomicBoolean querying = new AtomicBoolean(false);
    /** Created by the first start. */
    private ScheduledExecutorService timer = null;
    private String projectId = null;
    private String token = null;
    private volatile boolean shutdown = false;

    PrivonorEventManager(@NonNull ConfigWithoutIntegration.Common common,
                         @NonNull FocusMonitor focusMonitor,
                         @NonNull ThreadPool threadPool) {
        this.common = common;
        this.focusMonitor = focusMonitor;
        this.threadPool = threadPool;
    }

    /**
     * Applies the profile under the tag, replacing any profile applied under the same tag. Before
     * start it only takes effect once the manager starts.
     */
    synchronized void applyQueryProfile(@NonNull String tag, @NonNull EventQueryProfile profile) {
        if (shutdown) return;
        final AppliedProfile applied = new AppliedProfile(profile);
        cancel(profiles.put(tag, applied));
        Logger.debug("[EventManager] Applied a query profile (tag=%s period=%dms max_tick_count=%d timeout=%dms)",
                tag, profile.getPeriod().getPeriodMillis(), profile.getMaxTickCount(), profile.getTimeoutMillis());
        if (timer != null) {
            schedule(tag, applied);
        }
    }

    /**
     * Removes the profile applied under the tag, if any.
     */
    synchronized void removeQueryProfile(@NonNull String tag) {
        final AppliedProfile applied = profiles.remove(tag);
        if (applied != null) {
            cancel(applied);
            Logger.debug("[EventManager] Removed a query profile (tag=%s)", tag);
        }
    }

    void addListener(@NonNull IListener listener) {
        listeners.add(0, listener);
    }

    /**
     * Sets the project and the token the queries use, and starts the applied profiles on the first
     * call. Later calls (with a new token) only replace the token.
     */
    @NonNull
    synchronized Either<Error, Void> start(@NonNull ProjectId projectId, @NonNull AuthToken token) {
        if (shutdown) {
            return Either.left(Error.of("The event manager has been shut down"));
        }
        this.projectId = projectId.value;
        this.token = token.getToken();
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                final Thread thread = new Thread(r, "PrivonorEventManager");
                thread.setDaemon(true);
                return thread;
            });
            profiles.forEach(this::schedule);
            Logger.debug("[EventManager] Started (profiles=%d)", profiles.size());
        }
        return Either.rightUnit();
    }

    /**
     * Stops all querying for good.
     */
    synchronized void shutdown() {
        shutdown = true;
        profiles.values().forEach(PrivonorEventManager::cancel);
        profiles.clear();
        if (timer != null) {
            timer.shutdownNow();
        }
    }

    /** Called under the lock. */
    private void schedule(String tag, AppliedProfile applied) {
        final long periodMillis = applied.profile.getPeriod().getPeriodMillis();
        applied.startMillis = System.currentTimeMillis();
        applied.future = timer.scheduleAtFixedRate(() -> tick(tag, applied), periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    private static void cancel(@Nullable AppliedProfile applied) {
        if (applied != null && applied.future != null) {
            applied.future.cancel(false);
        }
    }

    private void tick(String tag, AppliedProfile applied) {
        final String projectIdNow;
        final String tokenNow;
        synchronized (this) {
            // A profile replaced or removed meanwhile no longer ticks
            if (profiles.get(tag) != applied) return;
            final EventQueryProfile profile = applied.profile;
            if (profile.getTimeoutMillis() > 0 && System.currentTimeMillis() - applied.startMillis >= profile.getTimeoutMillis()) {
                Logger.debug("[EventManager] Query profile timed out (tag=%s)", tag);
                removeQueryProfile(tag);
                return;
            }
            if (focusMonitor.isPaused() || !querying.compareAndSet(false, true)) return;
            applied.tickCount++;
            if (profile.getMaxTickCount() > 0 && applied.tickCount >= profile.getMaxTickCount()) {
                Logger.debug("[EventManager] Query profile reached its tick count (tag=%s)", tag);
                removeQueryProfile(tag);
            }
            projectIdNow = projectId;
            tokenNow = token;
        }
        queryEvents(projectIdNow, tokenNow);
    }

    /** Called with querying set. */
    private void queryEvents(String projectIdNow, String tokenNow) {
        try {
            threadPool.getExecutorService().execute(() -> XStore.getEvents(projectIdNow, tokenNow, common.isSandboxEnabled(),
                    new XStore.Callback<List<XStore.Event>>() {
                        @Override
                        public void onSuccess(List<XStore.Event> result) {
                            try {
                                for (final XStore.Event e : result) {
                                    deliver(new PrivonorEvent(e.getId(), e.getType(), e.getSku(), e.getOrderId(), e.getInvoiceId(), e.isFree()));
                                }
                            } finally {
                                querying.set(false);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable, String errorMessage) {
                            Logger.warnD(Error.forThrowable(errorMessage, throwable).withPrefix("[EventManager] Failed to query events: "));
                            querying.set(false);
                        }
                    }));
        } catch (RejectedExecutionException e) {
            // The pool has been shut down (endConnection)
            querying.set(false);
        }
    }

    private void deliver(PrivonorEvent event) {
        if (shutdown) return;
        Logger.debug("[EventManager] Received an event: %s", event);
        boolean consumed = false;
        for (final IListener listener : listeners) {
            if (consumed) listener.onConsumedBefore(event);
            else consumed = listener.onEvent(event).filter(result -> result == ListenerResult.CONSUME).isPresent();
        }
        if (!consumed) Logger.debug("[EventManager] No listener consumed the event (id=%d)", event.getId());
    }
}
