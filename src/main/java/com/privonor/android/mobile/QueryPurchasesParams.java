/*
 * Builds the empty parameter object for queryPurchasesAsync; the private constructor leaves the
 * builder as the only way to get one, and each build returns a new instance.
 */
package com.privonor.android.mobile;

/**
 * Parameters of {@link BillingClient#queryPurchasesAsync}. It has no settings.
 */
public final class QueryPurchasesParams {

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
            // empty
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
