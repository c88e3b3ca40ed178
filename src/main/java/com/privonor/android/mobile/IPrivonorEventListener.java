package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the events the event manager reads, on a background thread, before the library
 * handles them: a purchase event that the listener consumes does not reach the purchases listener.
 */
public interface IPrivonorEventListener {
    /**
     * Handle an event
     * @param event - The event
     * @return True if the event was consumed, so the library does not handle it
     */
    boolean onEvent(@NonNull PrivonorEvent event);
}
