/*
 * Stand-in for the maker's payments module: the cache of the payment page activity, reached the
 * Kotlin way through PayStationCache.Companion.getInstance(Context). The stand-in page loads
 * nothing, so the cache holds nothing; it is one instance per process.
 */
package com.privonor.android.payments.caching;

import android.content.Context;

public final class PayStationCache {
    public static final Companion Companion = new Companion();

    private static PayStationCache instance;

    private PayStationCache() {
    }

    public static final class Companion {
        private Companion() {
        }

        public synchronized PayStationCache getInstance(Context context) {
            if (instance == null) {
                instance = new PayStationCache();
            }
            return instance;
        }
    }
}
