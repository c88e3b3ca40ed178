/*
 * Holds the inputs for launching a purchase flow, built through nested builders. The top-level
 * Builder turns empty strings into null, copies the product list and keeps any subscription update
 * as a builder. Its build() requires a non-empty list whose entries are all non-null and share the
 * first entry's package display name and product type, with PLAY_PASS_SUBS also allowed after the
 * first. It then builds the subscription update, which needs exactly one of an old purchase token
 * or an original external transaction id. ProductDetailsParams.Builder takes its default offer
 * token from the product's one-time offer.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class BillingFlowParams {
    final BillingFlowCanceller canceller;
    final String developerPayload;
    final String externalTransactionId;
    final String externalTransactionToken;
    /**
     * Null when setForcePaymentMethodId was never called or was given null.
     */
    final Integer paymentMethodId;
    final boolean isOfferPersonalized;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;
    /**
     * When built through Builder, this is a non-empty copy of the list given to
     * setProductDetailsParamsList.
     */
    final List<ProductDetailsParams> productDetailsParamsList;
    /**
     * Null when no subscription update was set on the builder.
     */
    final SubscriptionUpdateParams subscriptionUpdateParams;
    final String trackingId;

    /**
     * Describes a subscription replacement: exactly one of an old purchase token or an original
     * external transaction id, plus a replacement mode.
     */
    static final class SubscriptionUpdateParams {
        private final Optional<String> maybeOldPurchaseToken;
        private final Optional<String> maybeOriginalExternalTransactionId;
        private final int subscriptionReplacementMode;

        private SubscriptionUpdateParams(Optional<String> maybeOldPurchaseToken, Optional<String> maybeOriginalExternalTransactionId, int subscriptionReplacementMode) {
            this.maybeOldPurchaseToken = maybeOldPurchaseToken;
            this.maybeOriginalExternalTransactionId = maybeOriginalExternalTransactionId;
            this.subscriptionReplacementMode = subscriptionReplacementMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Source-retained int constants: the annotation is gone after compilation, and
         * setSubscriptionReplacementMode accepts any int without checking it against this set.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ReplacementMode {
            int UNKNOWN_REPLACEMENT_MODE = 0;

            int WITH_TIME_PRORATION = 1;

            int CHARGE_PRORATED_PRICE = 2;

            int WITHOUT_PRORATION = 3;

            int CHARGE_FULL_PRICE = 5;

            int DEFERRED = 6;
        }

        public static final class Builder {
            private Optional<String> maybeOldPurchaseToken;
            private Optional<String> maybeOriginalExternalTransactionId;
            private int subscriptionReplacementMode;

            private Builder() {
                this.maybeOldPurchaseToken = Optional.empty();
                this.maybeOriginalExternalTransactionId = Optional.empty();
                this.subscriptionReplacementMode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE;
            }

            /**
             * Copy constructor, so the top-level Builder can hold existing params as a builder and
             * validate them again in its build().
             */
            private Builder(SubscriptionUpdateParams subscriptionUpdateParams) {
                this.maybeOldPurchaseToken = subscriptionUpdateParams.maybeOldPurchaseToken;
                this.maybeOriginalExternalTransactionId = subscriptionUpdateParams.maybeOriginalExternalTransactionId;
                this.subscriptionReplacementMode = subscriptionUpdateParams.subscriptionReplacementMode;
            }

            /**
             * Enforces exactly one of the two. Both present fails the first check; neither present
             * makes the presence flags equal and fails the second. Token set with no id gives true
             * versus false, which passes both checks.
             */
            SubscriptionUpdateParams build() {
                if (maybeOldPurchaseToken.isPresent() && maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) "
                            + "or original external transaction id, not both");
                }
                if (maybeOldPurchaseToken.isPresent() == maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException("Old SKU purchase information(token/id) or "
                            + "original external transaction id must be provided");
                }
                return new SubscriptionUpdateParams(maybeOldPurchaseToken, maybeOriginalExternalTransactionId, subscriptionReplacementMode);
            }

            /**
             * Optional.of rejects null with NullPointerException, so pass a real token.
             */
            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                this.maybeOldPurchaseToken = Optional.of(oldPurchaseToken);
                return this;
            }

            public Builder setOriginalExternalTransactionId(String originalExternalTransactionId) {
                this.maybeOriginalExternalTransactionId = Optional.of(originalExternalTransactionId);
                return this;
            }

            public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) {
                this.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }
        }

    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getOfferToken() {
            return offerToken;
        }

        public ProductDetails getProductDetails() {
            return productDetails;
        }


        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
                this.productDetails = null;
                this.offerToken = null;
            }

            /**
             * A missing offer token is stored as an empty string, so getOfferToken on built params
             * is never null.
             */
            public ProductDetailsParams build() throws IllegalArgumentException {
                if (productDetails == null) {
                    throw new IllegalArgumentException("ProductDetails is required for constructing ProductDetailsParams");
                }

                return new ProductDetailsParams(
                        productDetails,
                        (this.offerToken == null) ? "" : this.offerToken
                );
            }

            /**
             * Dereferences productDetails, so it must be non-null. This overwrites the offer token
             * with the one-time offer's non-empty offerIdToken, or with null when there is none.
             * Calling setOfferToken first therefore loses that token; call it after.
             */
            public Builder setProductDetails(ProductDetails productDetails) {

                this.productDetails = productDetails;

                return setOfferToken(
                        Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails())
                                .flatMap(oneTimePurchaseOfferDetails ->
                                                Optional.of(oneTimePurchaseOfferDetails.getOfferIdToken())
                                                        .filter(offerIdToken -> !TextUtils.isEmpty(offerIdToken))
                                )
                                .orElse(null)
                );
            }

            /**
             * Trims and stores null for null, empty or blank input: "  abc " is stored as "abc",
             * and "   " trims to "" and becomes null.
             */
            Builder setOfferToken(String offerToken) {

                this.offerToken = Optional.ofNullable(offerToken)
                        .map(String::trim)
                        .filter(trimmedToken -> !TextUtils.isEmpty(trimmedToken))
                        .orElse(null)
                ;

                return this;
            }
        }
    }

    public static final class Builder {

        private boolean isOfferPersonalized = false;
        private String obfuscatedAccountId = null;
        private String obfuscatedProfileId = null;
        /**
         * Stays empty until a non-empty list is set, and build() throws while it is empty.
         */
        private Optional<List<ProductDetailsParams>> maybeProductDetailsParamsList = Optional.empty();
        /**
         * Held as a builder rather than built params, so the exactly-one rule is checked again
         * inside build().
         */
        private SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder = null;
        private String trackingId = null;
        private BillingFlowCanceller canceller = null;
        private String developerPayload = null;
        private String externalTransactionId = null;
        private String externalTransactionToken = null;
        private Integer paymentMethodId = null;

        Builder() {
            // empty
        }

        public BillingFlowParams build() {

            // A list that was never set, or was set empty, leaves this Optional empty, so the
            // orElseThrow at the end throws the "list cannot be empty" exception.
            return maybeProductDetailsParamsList
                    .map((final List<ProductDetailsParams> pdpl) -> {

                        // Safe to index 0 because the list is non-empty here. The first entry
                        // fixes the product type and package display name that later entries are
                        // compared with, and a null first entry is rejected.
                        final Optional<ProductDetails> maybePrefProductDetails = Optional.ofNullable(pdpl.get(0))
                                .map(ProductDetailsParams::getProductDetails);

                        if (!maybePrefProductDetails.isPresent()) {
                            throw new IllegalArgumentException("ProductDetailsParams cannot be null");
                        }

                        final ProductDetails prefProductDetails = maybePrefProductDetails.get();

                        final String productType = prefProductDetails.getProductType();

                        final String prefPackageDisplayName = prefProductDetails.getPackageDisplayName();

                        // Checks entries from index 1 onward. The stream is lazy, so findFirst
                        // stops at the first non-null Error. Example: with first type T, an entry
                        // of type PLAY_PASS_SUBS passes, and a later entry of type U, not equal to
                        // T, yields the ProductType error.
                        final Optional<Error> maybeError =
                                pdpl.stream()
                                .skip(1)
                                .map(pdp -> {

                                    if (pdp == null) {
                                        return Error.forMessage("ProductDetailsParams cannot be null");
                                    }

                                    final ProductDetails pd = pdp.getProductDetails();

                                    if (!pd.getProductType().equals(BillingClient.ProductType.PLAY_PASS_SUBS)
                                            && !pd.getProductType().equals(productType)) {
                                        return Error.forMessage("All products must have same ProductType");
                                    }

                                    if (!pd.getPackageDisplayName().equals(prefPackageDisplayName)) {
                                        return Error.forMessage("All products must have the same package name");
                                    }

                                    return null
                                            ;
                                })
                                .filter(Objects::nonNull)
                                .findFirst();

                        if (maybeError.isPresent()) {
                            // The first Error's toString becomes the exception message.
                            throw new IllegalArgumentException(maybeError.get().toString());
                        }

                        // Building here checks a copied SubscriptionUpdateParams again, and its
                        // IllegalArgumentException propagates out of this build().
                        final SubscriptionUpdateParams subscriptionUpdateParams =
                                Optional.ofNullable(subscriptionUpdateParamsBuilder)
                                        .map(SubscriptionUpdateParams.Builder::build)
                                        .orElse(null)
                                ;

                        return new BillingFlowParams(
                                isOfferPersonalized,
                                obfuscatedAccountId,
                                obfuscatedProfileId,
                                pdpl,
                                subscriptionUpdateParams,
                                developerPayload,
                                externalTransactionId,
                                externalTransactionToken,
                                trackingId,
                                paymentMethodId,
                                canceller
                        );
                    })
                    .orElseThrow(() -> new IllegalArgumentException("ProductDetailsParams list cannot be empty"))
                    ;
        }

        public Builder setCanceller(BillingFlowCanceller canceller) {
            this.canceller = canceller;
            return this;
        }

        /**
         * Like the other String setters here, TextUtils.isEmpty treats null and "" alike, so
         * either one clears the field to null.
         */
        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = TextUtils.isEmpty(developerPayload) ? null : developerPayload;
            return this;
        }

        public Builder setExternalTransactionId(String externalTransactionId) {
            this.externalTransactionId = TextUtils.isEmpty(externalTransactionId) ? null : externalTransactionId;
            return this;
        }

        Builder setExternalTransactionToken(String externalTransactionToken) {
            this.externalTransactionToken = TextUtils.isEmpty(externalTransactionToken) ? null : externalTransactionToken;
            return this;
        }

        /**
         * Stored without normalization; null clears a previously forced id.
         */
        public Builder setForcePaymentMethodId(Integer paymentMethodId) {
            this.paymentMethodId = paymentMethodId;
            return this;
        }

        Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            this.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = TextUtils.isEmpty(obfuscatedAccountId) ? null : obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = TextUtils.isEmpty(obfuscatedProfileId) ? null : obfuscatedProfileId;
            return this;
        }

        /**
         * Optional.of requires a non-null list. An empty list resets the field so build() throws;
         * any other list is copied, so later edits to the caller's list do not reach the built
         * params.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.maybeProductDetailsParamsList = Optional.of(productDetailsParamsList)
                    .filter(pdpl -> !pdpl.isEmpty())
                    .map(ArrayList::new);
            return this;
        }

        /**
         * Wraps the params in a copy builder so build() runs their validation again.
         */
        Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParamsBuilder = new SubscriptionUpdateParams.Builder(subscriptionUpdateParams);
            return this;
        }

        public Builder setTrackingId(String trackingId) {
            this.trackingId = TextUtils.isEmpty(trackingId) ? null : trackingId;
            return this;
        }
    }

    /**
     * Package-private and unchecked: it stores arguments as given, and only Builder.build()
     * applies the list and subscription rules.
     */
    BillingFlowParams(boolean isOfferPersonalized, String obfuscatedAccountId, String obfuscatedProfileId, List<ProductDetailsParams> productDetailsParamsList, SubscriptionUpdateParams subscriptionUpdateParams, String developerPayload, String externalTransactionId, String externalTransactionToken, String trackingId, Integer paymentMethodId, BillingFlowCanceller canceller) {
        this.isOfferPersonalized = isOfferPersonalized;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.productDetailsParamsList = productDetailsParamsList;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.externalTransactionToken = externalTransactionToken;
        this.trackingId = trackingId;
        this.paymentMethodId = paymentMethodId;
        this.canceller = canceller;
    }

    public static Builder newBuilder() {

        return new Builder();
    }

    BillingFlowCanceller getCanceller() {

        return canceller;
    }


}
