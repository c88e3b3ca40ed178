package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The pre-order details of a one-time offer, from its "preorderDetails" JSON. ProductDetails keeps
 * it and reads nothing from it, so nothing is read from the JSON.
 */
final class PreorderDetails {

    PreorderDetails(@NonNull JSONObject json) {
    }
}
