/*
 * Carries the token of the purchase to validate; it is set through the builder, and the built
 * params cannot be changed.
 */
package com.privonor.android.mobile;

/**
 * Parameters of {@link BillingClient#validateAsync}: the token of the purchase to validate.
 */
public final class ValidateParams {

    private final String purchaseToken;

    private ValidateParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {

        private String purchaseToken;

        private Builder() {
            // empty
        }

        /**
         * build checks nothing, so a builder never given a token yields params whose token is
         * null.
         */
        public ValidateParams build() {
            return new ValidateParams(purchaseToken);
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
