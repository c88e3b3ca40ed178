package com.privonor.android.mobile;

/**
 * Parameters of {@link BillingClient#acknowledgePurchase}, which is not offered to apps and answers
 * NOT_SUPPORTED. It has no settings.
 */
public final class AcknowledgePurchaseParams {
}
