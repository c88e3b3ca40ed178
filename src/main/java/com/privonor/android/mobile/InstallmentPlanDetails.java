package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The committed payment counts of an installment subscription plan (0 when unset).
 */
final class InstallmentPlanDetails {
    private final int commitmentPaymentsCount;
    private final int subsequentCommitmentPaymentsCount;

    InstallmentPlanDetails(@NonNull JSONObject json) {
        commitmentPaymentsCount = json.optInt("commitmentPaymentsCount");
        subsequentCommitmentPaymentsCount = json.optInt("subsequentCommitmentPaymentsCount");
    }
}
