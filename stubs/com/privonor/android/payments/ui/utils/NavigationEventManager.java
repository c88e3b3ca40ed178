/*
 * Stand-in for the maker's payments module: the process-wide listeners of the payment page's
 * navigation events. The stand-in page (ui.ActivityPayStation) dispatches its events here.
 */
package com.privonor.android.payments.ui.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NavigationEventManager {
    private static final List<IEventListener> listeners = new CopyOnWriteArrayList<>();

    private NavigationEventManager() {
    }

    @FunctionalInterface
    public interface IEventListener {
        void onEvent(NavigationEvent event);
    }

    public static void addListener(IEventListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IEventListener listener) {
        listeners.remove(listener);
    }

    /** Hands an event of the payment page to every listener, on the caller's thread. */
    public static void dispatch(NavigationEvent event) {
        for (IEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
