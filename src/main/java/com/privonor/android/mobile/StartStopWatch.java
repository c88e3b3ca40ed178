package com.privonor.android.mobile;

import java.util.function.Consumer;

/**
 * Measures the time since it was created or last restarted, and hands the label with the elapsed
 * time to a sink as one finished message.
 */
final class StartStopWatch {
    private long startNanos;

    StartStopWatch() {
        this.startNanos = System.nanoTime();
    }

    /**
     * Reports and restarts, so the next report measures from now.
     */
    void stop(String label, Consumer<String> sink) {
        stop(true, label, sink);
    }

    /**
     * With restart false the start is kept, so successive reports all measure from the same start.
     */
    void stop(boolean restart, String label, Consumer<String> sink) {
        final long nowNanos = System.nanoTime();
        final long elapsedMillis = (nowNanos - startNanos) / 1_000_000L;
        if (restart) {
            startNanos = nowNanos;
        }
        sink.accept(label + " (took " + elapsedMillis + " ms)");
    }
}
