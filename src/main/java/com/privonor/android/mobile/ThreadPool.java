package com.privonor.android.mobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker threads of one billing client. Each client builds its own, and its endConnection
 * shuts it down. The threads are daemons, so a pool that is never shut down does not keep the
 * process alive.
 */
final class ThreadPool {
    private static final AtomicInteger poolCount = new AtomicInteger();

    private final ExecutorService executorService;

    ThreadPool() {
        final int poolIndex = poolCount.incrementAndGet();
        final AtomicInteger threadCount = new AtomicInteger();
        this.executorService = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "billing-client-" + poolIndex + "-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    ExecutorService getExecutorService() {
        return executorService;
    }
}
