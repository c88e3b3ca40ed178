/*
 * Holds one order's data in public final fields that are set once in the constructor. This data is
 * an order id, an access token and a NonEmptyString SKU, plus optional payload, external
 * transaction, account and profile identifiers and an activity setting.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;

/*package*/ final class OrderInfo {
    public final long orderId;

    public final AccessToken accessToken;

    public final NonEmptyString skuNe;

    public final String developerPayload;

    public final String externalTransactionId;

    public final String obfuscatedAccountId;

    public final String obfuscatedProfileId;

    public final ConfigWithoutIntegration.Payments.Activity activity;

    /**
     * Only accessToken and skuNe are annotated non-null. The other reference fields may be null,
     * so readers must check them before use.
     */
    public OrderInfo(long orderId,
                     @NonNull AccessToken accessToken,
                     @NonNull NonEmptyString skuNe,
                     @Nullable String developerPayload,
                     @Nullable String externalTransactionId,
                     @Nullable String obfuscatedAccountId,
                     @Nullable String obfuscatedProfileId,
                     @Nullable ConfigWithoutIntegration.Payments.Activity activity) {
        this.orderId = orderId;
        this.accessToken = accessToken;
        this.skuNe = skuNe;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.activity = activity;
    }
}
