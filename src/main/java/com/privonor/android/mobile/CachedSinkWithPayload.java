/*
 * Holds every submitted value in a list until a callback is set, then passes each held value to
 * that callback. Both submit and setCallback end with flush, so whichever of the two happens
 * second starts delivery; reset drops values that have not been delivered yet.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Кеширует все поступившие {@code A} аргументы до установления {@link #callback}, после чего передаёт их ему.
 *
 * @param <A> Тип передаваемых значений.
 */
final class CachedSinkWithPayload<A> {
    private volatile Consumer<A> callback = null;
    private List<A> values = null;

    private void flush() {
        final Consumer<A> callback = this.callback;
        if (callback != null) {
            final List<A> values;
            synchronized (this) {
                if (this.values != null) {
                    // Copying and clearing under the lock, then calling the callback outside it,
                    // keeps the callback from running while this monitor is held; a value
                    // submitted meanwhile stays in the list for the next flush.
                    values = List.copyOf(this.values);
                    this.values.clear();
                } else {
                    values = null;
                }
            }
            if (values != null) {
                values.forEach(callback);
            }
        }
    }

    /**
     * Очищает накопленные значения.
     */
    public void reset() {
        synchronized (this) {
            if (values != null) {
                values.clear();
            }
        }
    }

    public void setCallback(Consumer<A> callback) {
        this.callback = callback;
        flush();
    }

    public void submit(A value) {
        synchronized (this) {
            if (values == null) {
                values = new ArrayList<>();
            }
            values.add(value);
        }
        flush();
    }
}
