package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main looper. The work always runs later, even when posted from the main
 * thread.
 */
final class MainThreadScheduler {

    public static void schedule(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
