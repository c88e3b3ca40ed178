/*
 * Lets a billing flow be cancelled before or after the flow registers its cancel action: whichever
 * of cancel and setCallback runs second runs the stored callback, and getAndSet(null) runs each
 * stored callback at most once.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class BillingFlowCanceller {

    private final AtomicReference<Runnable> callback = new AtomicReference<>();

    private volatile boolean cancelled = false;

    private void cancelImpl() {

        if (cancelled) {
            Optional.ofNullable(callback.getAndSet(null))
                    .ifPresent(Runnable::run);
        }
    }

    public void cancel() {

        cancelled = true;
        cancelImpl();
    }

    public boolean isCancelled() {

        return cancelled;
    }

    void setCallback(Runnable callback) {

        this.callback.set(callback);
        cancelImpl();
    }

}
