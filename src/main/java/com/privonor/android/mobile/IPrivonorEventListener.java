package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the events the event manager reads, on a background thread. Events that the library
 * turns into purchases are delivered to the purchases listener instead.
 */
public interface IPrivonorEventListener {
    /**
     * Handle an event
     * @param event - The event
     * @return True if the event was consumed, so no later listener receives it
     */
    boolean onEvent(@NonNull PrivonorEvent event);
}
