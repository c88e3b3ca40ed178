package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the result of {@link BillingClient#queryProductDetailsAsync}, called on the main
 * thread. The list is null on failure.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList);
}
