/*
 * Carries the inputs for a billing flow driven by an existing payment token, plus an optional
 * developer payload, canceller and override flag. Builder.build() trims the token, passes it to
 * NonEmptyString.of and throws IllegalArgumentException when that returns empty. The constructor
 * is private, so every instance has passed that check. Every other field is stored as given, null
 * included.
 */
package com.privonor.android.mobile;

import java.util.Optional;

public final class BillingFlowTokenParams {

    private final BillingFlowCanceller canceller;
    private final String developerPayload;
    private final NonEmptyString paymentTokenNe;
    /**
     * Boxed and null unless the setter was given a value, so callers can tell an unset override
     * from false.
     */
    private final Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;

    private BillingFlowTokenParams(
            NonEmptyString paymentTokenNe,
            String developerPayload,
            Boolean invokePurchasesUpdatedIfOrderIdMissingOverride,
            BillingFlowCanceller canceller
    ) {
        this.paymentTokenNe = paymentTokenNe;
        this.developerPayload = developerPayload;
        this.invokePurchasesUpdatedIfOrderIdMissingOverride = invokePurchasesUpdatedIfOrderIdMissingOverride;
        this.canceller = canceller;
    }

    public static Builder newBuilder() {

        return new Builder();
    }

    public BillingFlowCanceller getCanceller() {

        return canceller;
    }

    public String getDeveloperPayload() {

        return developerPayload;
    }

    public Boolean getInvokePurchasesUpdatedIfOrderIdMissingOverride() {

        return invokePurchasesUpdatedIfOrderIdMissingOverride;
    }

    /**
     * Returns the token as trimmed in build(), not the raw string that was set.
     */
    public String getPaymentToken() {

        return paymentTokenNe.getString();
    }

    public static final class Builder {

        private BillingFlowCanceller canceller;
        private String developerPayload;
        private Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;
        private String paymentToken;

        private Builder() {
            // empty
        }

        public BillingFlowTokenParams build() throws IllegalArgumentException {

            // Trimming first stores "  tok " as "tok". A whitespace-only token reaches
            // NonEmptyString.of as "", and a null token reaches it as null.
            final Optional<NonEmptyString> maybePaymentTokenNe =
                    NonEmptyString.of(Optional.ofNullable(paymentToken).map(String::trim).orElse(null))
                    ;

            if (!maybePaymentTokenNe.isPresent()) {
                throw new IllegalArgumentException("Payment token is required");
            }

            return new BillingFlowTokenParams(
                    maybePaymentTokenNe.get(),
                    developerPayload,
                    invokePurchasesUpdatedIfOrderIdMissingOverride,
                    canceller
            );
        }

        public Builder setCanceller(BillingFlowCanceller canceller) {

            this.canceller = canceller;

            return this;
        }

        /**
         * Unlike BillingFlowParams.Builder, this keeps an empty payload as "" instead of turning
         * it into null.
         */
        public Builder setDeveloperPayload(String developerPayload) {

            this.developerPayload = developerPayload;

            return this;
        }

        public Builder setInvokePurchasesUpdatedIfOrderIdMissingOverride(
                Boolean invokePurchasesUpdatedIfOrderIdMissingOverride) {

            this.invokePurchasesUpdatedIfOrderIdMissingOverride = invokePurchasesUpdatedIfOrderIdMissingOverride;

            return this;
        }

        public Builder setPaymentToken(String paymentToken) {

            this.paymentToken = paymentToken;

            return this;
        }
    }

}
