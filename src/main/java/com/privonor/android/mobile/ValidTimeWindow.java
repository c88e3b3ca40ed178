package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The time window of a one-time offer, from its "validTimeWindow" JSON. ProductDetails keeps it and
 * reads nothing from it, so nothing is read from the JSON.
 */
final class ValidTimeWindow {

    ValidTimeWindow(@NonNull JSONObject json) {
    }
}
