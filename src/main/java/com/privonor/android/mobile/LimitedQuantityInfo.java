package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The quantity limit of a one-time offer, from its "limitedQuantityInfo" JSON. ProductDetails keeps
 * it and reads nothing from it, so nothing is read from the JSON.
 */
final class LimitedQuantityInfo {

    LimitedQuantityInfo(@NonNull JSONObject json) {
    }
}
