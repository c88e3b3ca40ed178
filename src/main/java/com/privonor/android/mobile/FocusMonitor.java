/*
 * Tracks whether the host app's current foreground activity is paused by listening to activity
 * lifecycle callbacks registered on the application. Start and resume events mark an activity as
 * running, while pause and destroy events mark it as paused. Each of these events goes through
 * updatePausedState, which builds a new immutable State holding weak references to the main
 * activity and, if it is paused, to that same activity. isPaused reads the latest State and
 * reports paused only when both references resolve to the same object. Before any such event
 * arrives, the state is null and the app counts as not paused.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class to monitor the activity focus of the host application
 */
final class FocusMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until the first start, resume, pause or destroy event. Each update reads it and then
     * replaces it with a new State instead of changing the old one.
     */
    private final AtomicReference<State> state = new AtomicReference<>();

    /**
     * Events are only seen from here on, so an activity already resumed before construction stays
     * unknown until its next event.
     */
    FocusMonitor(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    private static boolean isPaused(@Nullable State state) {
        if (state == null) return false;
        WeakReference<Activity> mainActivityRef = state.getMainActivity();
        WeakReference<Activity> pausedActivityRef = state.getPausedActivity();
        Activity mainActivity = mainActivityRef != null
                ? mainActivityRef.get()
                : null;
        Activity pausedActivity = pausedActivityRef != null
                ? pausedActivityRef.get()
                : null;
        // Compares the resolved objects. When no paused reference is stored, this is true only if
        // the main activity has also been collected, so a collected main activity with no paused
        // record reads as paused.
        return mainActivity == pausedActivity;
    }

    private void updatePausedState(@NonNull Activity activity, boolean paused) {
        State prevState = state.get();

        WeakReference<Activity> mainActivityRef = prevState != null
                ? prevState.getMainActivity()
                : null;

        WeakReference<Activity> pausedActivityRef = prevState != null
                ? prevState.getPausedActivity()
                : null;

        // The first activity seen becomes main, and so does each activity that starts or resumes
        // later, so a recreated or newly opened activity takes over from the one it follows.
        if (mainActivityRef == null || mainActivityRef.get() == null || (!paused && mainActivityRef.get() != activity)) {
            Logger.debug("[FocusMonitor] Updated the main activity to '" + activity.getLocalClassName() + "'");
            mainActivityRef = new WeakReference<>(activity);
        }

        // Events from an activity other than main keep the previous paused reference. For example:
        // A resumes, then B starts and becomes main with no paused reference. A pause for A after
        // that leaves B unpaused.
        if (mainActivityRef.get() == activity) {
            pausedActivityRef = paused
                    ? new WeakReference<>(activity)
                    : null;
        }

        // Weak references keep this monitor from holding an activity reachable once the system
        // drops it.
        State newState = new State(mainActivityRef, pausedActivityRef);
        state.set(newState);

        // The before and after comparison is only worked out when debug logging is allowed.
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            boolean wasPaused = isPaused(prevState);
            boolean isPaused = isPaused(newState);
            if (wasPaused != isPaused) {
                Logger.debug(String.format(
                        Locale.getDefault(),
                        "[FocusMonitor] Paused state changed '%s' -> '%s'",
                        wasPaused,
                        isPaused));
            }
        }
    }

    /**
     * Describes whether the host application is paused
     * @return True if it's paused
     */
    public boolean isPaused() {
        return isPaused(state.get());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(String.format(
                Locale.getDefault(),
                "[FocusMonitor] Activity destroyed (activity=%s)",
                activity.getLocalClassName()));
        // Destruction counts as a pause, so a destroyed main activity reads as paused until
        // another activity starts or resumes.
        updatePausedState(activity, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug(String.format(
                Locale.getDefault(),
                "[FocusMonitor] Activity paused (activity=%s)",
                activity.getLocalClassName()));
        updatePausedState(activity, true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug(String.format(
                Locale.getDefault(),
                "[FocusMonitor] Activity resumed (activity=%s)",
                activity.getLocalClassName()));
        updatePausedState(activity, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug(String.format(
                Locale.getDefault(),
                "[FocusMonitor] Activity started (activity=%s)",
                activity.getLocalClassName()));
        // A start is treated like a resume, so a newly started activity takes over as main before
        // it actually resumes.
        updatePausedState(activity, false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    private static final class State {
        @NonNull
        private final WeakReference<Activity> mainActivity;

        @Nullable
        private final WeakReference<Activity> pausedActivity;

        private State(
                @NonNull WeakReference<Activity> mainActivity,
                @Nullable WeakReference<Activity> pausedActivity) {
            this.mainActivity = mainActivity;
            this.pausedActivity = pausedActivity;
        }

        /**
         * Get the reference to the main activity
         * @return The main activity reference
         */
        @NonNull
        public WeakReference<Activity> getMainActivity() {
            return mainActivity;
        }

        /**
         * Get the reference to the paused activity
         * @return The paused activity reference, or null if none is paused
         */
        @Nullable
        public WeakReference<Activity> getPausedActivity() {
            return pausedActivity;
        }
    }
}
