package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The release and presale-end times of a pre-order offer (epoch milliseconds; 0 when unset).
 */
final class PreorderDetails {
    private final long preorderReleaseTimeMillis;
    private final long preorderPresaleEndTimeMillis;

    PreorderDetails(@NonNull JSONObject json) {
        preorderReleaseTimeMillis = json.optLong("preorderReleaseTimeMillis");
        preorderPresaleEndTimeMillis = json.optLong("preorderPresaleEndTimeMillis");
    }
}
