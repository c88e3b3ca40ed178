package com.privonor.android.mobile;

/**
 * Parameters of {@link BillingClient#queryPurchaseHistoryAsync}. It has no settings.
 */
public final class QueryPurchaseHistoryParams {

    private QueryPurchaseHistoryParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
            // empty
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams();
        }
    }
}
