package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The time window in which a one-time offer is valid (epoch milliseconds; 0 when unset).
 */
final class ValidTimeWindow {
    private final long startTimeMillis;
    private final long endTimeMillis;

    ValidTimeWindow(@NonNull JSONObject json) {
        startTimeMillis = json.optLong("startTimeMillis");
        endTimeMillis = json.optLong("endTimeMillis");
    }
}
