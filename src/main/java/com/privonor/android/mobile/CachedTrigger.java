package com.privonor.android.mobile;

/**
 * Remembers every trigger until a callback is set, then runs the callback once for each of them.
 * With a callback set, a trigger runs it at once. The payload-less twin of
 * {@link CachedSinkWithPayload}.
 */
final class CachedTrigger {
    private volatile Runnable callback = null;
    private int pendingTriggers = 0;

    /**
     * The count is taken and cleared under the lock and the callback runs outside it, as in
     * CachedSinkWithPayload.
     */
    private void flush() {
        final Runnable callback = this.callback;
        if (callback != null) {
            final int count;
            synchronized (this) {
                count = pendingTriggers;
                pendingTriggers = 0;
            }
            for (int i = 0; i < count; ++i) {
                callback.run();
            }
        }
    }

    /**
     * Setting a callback runs it for every trigger cached so far. Setting null stops delivery.
     */
    public void setCallback(Runnable callback) {
        this.callback = callback;
        flush();
    }

    public void trigger() {
        synchronized (this) {
            pendingTriggers++;
        }
        flush();
    }
}
