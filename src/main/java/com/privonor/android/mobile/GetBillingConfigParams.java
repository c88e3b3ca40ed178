package com.privonor.android.mobile;

/**
 * Parameters of {@link BillingClient#getBillingConfigAsync}. It has no settings.
 */
public final class GetBillingConfigParams {

    private GetBillingConfigParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
            // empty
        }

        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
