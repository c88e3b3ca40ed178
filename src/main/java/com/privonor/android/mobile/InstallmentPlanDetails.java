package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The installment plan of a subscription offer, from its "installmentPlanDetails" JSON.
 * ProductDetails keeps it and reads nothing from it, so nothing is read from the JSON.
 */
final class InstallmentPlanDetails {

    InstallmentPlanDetails(@NonNull JSONObject json) {
    }
}
