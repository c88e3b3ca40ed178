package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * How many units of a one-time offer may be bought, and how many remain (0 when unset).
 */
final class LimitedQuantityInfo {
    private final int maximumQuantity;
    private final int remainingQuantity;

    LimitedQuantityInfo(@NonNull JSONObject json) {
        maximumQuantity = json.optInt("maximumQuantity");
        remainingQuantity = json.optInt("remainingQuantity");
    }
}
