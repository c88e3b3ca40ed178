/*
 * Builds product descriptions and their one-time and subscription offers from a JSON string. The
 * string is either supplied directly or assembled from a fetched virtual item by
 * fromFetchedVirtualItem. The constructor parses the text once and keeps it for equality and
 * hashing. It reads scalar fields with optString and hands nested objects to the inner offer
 * types, which read their own keys; SubscriptionOfferDetails builds PricingPhases, which builds
 * PricingPhase entries. fromFetchedVirtualItem maps item fields onto the same keys, so both paths
 * share one parser, and it reports failures as a BillingResult instead of throwing.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is final and assigned only in the constructor; the getters unwrap the Optional
 * fields to null where nothing was present.
 */
public final class ProductDetails {
    /**
     * The exact input text, which equals and hashCode use. Two instances holding the same keys and
     * values in a different order or with different spacing therefore compare unequal.
     */
    private final String jsonString;
    private final JSONObject parsedJson;
    private final String productId;
    private final String productType;
    private final String title;
    private final String productDetailsToken;
    private final String iconUrl;
    private final String name;
    private final String description;
    private final String packageDisplayName;
    private final String serializedDocid;
    /**
     * Empty only for SUBS and PLAY_PASS_SUBS products without offers, which
     * getSubscriptionOfferDetails turns into null; any other type without offers holds an empty
     * list.
     */
    private final Optional<List<SubscriptionOfferDetails>> maybeSubscriptionOfferDetails;
    /**
     * Present whenever either the list key or the single-object key holds a value. A present but
     * empty array leaves an empty list, for which getOneTimePurchaseOfferDetails returns null.
     */
    private final Optional<List<OneTimePurchaseOfferDetails>> maybeOneTimePurchaseOfferDetailsList;

    /**
     * Throws JSONException when the text is not a JSON object or a listed offer entry is not an
     * object. Throws IllegalArgumentException when productId or type is absent or empty, because
     * optString yields an empty string for an absent key and the two checks reject it.
     */
    ProductDetails(final String jsonString) throws IllegalArgumentException, JSONException {
        this.jsonString = jsonString;
        this.parsedJson = new JSONObject(jsonString);
        this.productId = this.parsedJson.optString("productId");
        this.productType = this.parsedJson.optString("type");
        if (TextUtils.isEmpty(this.productId)) {
            throw new IllegalArgumentException("Product id cannot be empty");
        }
        if (TextUtils.isEmpty(this.productType)) {
            throw new IllegalArgumentException("Product type cannot be empty");
        }
        this.title = this.parsedJson.optString("title");
        this.name = this.parsedJson.optString("name");
        this.description = this.parsedJson.optString("description");
        this.packageDisplayName = this.parsedJson.optString("packageDisplayName");
        this.iconUrl = this.parsedJson.optString("iconUrl");
        // The token is read from the key skuDetailsToken, which fromFetchedVirtualItem writes as
        // null, so converted virtual items carry an empty token.
        this.productDetailsToken = this.parsedJson.optString("skuDetailsToken");
        this.serializedDocid = this.parsedJson.optString("serializedDocid");
        final JSONArray subscriptionOfferDetails = this.parsedJson.optJSONArray("subscriptionOfferDetails");
        // An empty array is treated like a missing one, so it takes the type-dependent fallback
        // below instead of producing an empty list.
        if (subscriptionOfferDetails != null && subscriptionOfferDetails.length() > 0) {
            final ArrayList<SubscriptionOfferDetails> list = new ArrayList<>(8);
            for (int i = 0; i < subscriptionOfferDetails.length(); i++) {
                // getJSONObject throws for a non-object entry, which aborts the whole constructor.
                // SubscriptionOfferDetails also throws when offerIdToken or pricingPhases is
                // absent, so one bad offer fails the entire product.
                list.add(new SubscriptionOfferDetails(subscriptionOfferDetails.getJSONObject(i)));
            }
            // The list is kept for the object's lifetime, so trimming releases the unused slots of
            // the initial capacity of 8.
            list.trimToSize();
            this.maybeSubscriptionOfferDetails = Optional.of(list);
        } else {
            // Subscription products without offer details have none; other products get an empty list.
            this.maybeSubscriptionOfferDetails = (Objects.equals(this.productType, BillingClient.ProductType.SUBS)
                    || Objects.equals(this.productType, BillingClient.ProductType.PLAY_PASS_SUBS)) ? Optional.empty() : Optional.of(Collections.emptyList());
        }
        // The list key takes precedence. The single-object key is consulted only when no list is
        // present and is wrapped as a one-element list, so the getter sees one shape either way.
        final JSONArray oneTimePurchaseOfferDetailsList = this.parsedJson.optJSONArray("oneTimePurchaseOfferDetailsList");
        // Unlike the subscription case, an empty array here still yields a present, empty list.
        if (oneTimePurchaseOfferDetailsList != null) {
            final ArrayList<OneTimePurchaseOfferDetails> list = new ArrayList<>(8);
            for (int i = 0; i < oneTimePurchaseOfferDetailsList.length(); i++) {
                list.add(new OneTimePurchaseOfferDetails(oneTimePurchaseOfferDetailsList.getJSONObject(i)));
            }
            list.trimToSize();
            this.maybeOneTimePurchaseOfferDetailsList = Optional.of(list);
        } else {
            final JSONObject oneTimePurchaseOfferDetails = this.parsedJson.optJSONObject("oneTimePurchaseOfferDetails");
            if (oneTimePurchaseOfferDetails != null) {
                this.maybeOneTimePurchaseOfferDetailsList = Optional.of(Collections.singletonList(new OneTimePurchaseOfferDetails(oneTimePurchaseOfferDetails)));
            } else {
                this.maybeOneTimePurchaseOfferDetailsList = Optional.empty();
            }
        }
    }

    /**
     * Converts a fetched virtual item into the JSON shape the constructor reads, then parses it,
     * returning the details on the right or an ERROR BillingResult on the left. Absent values are
     * passed to JSONObject.put as null, which in org.json removes the key, so the constructor sees
     * them as empty. For example, an item whose type has no mapping gets no type key, the
     * constructor throws IllegalArgumentException, and the outer catch returns a left result.
     */
    static Either<BillingResult, ProductDetails> fromFetchedVirtualItem(final FetchedVirtualItem fetchedVirtualItem) {
        final VirtualItemsResponse.Item vItem = fetchedVirtualItem.getVirtualItem();
        // A missing locale becomes null here. It is passed only to the formatter call for
        // formattedPrice; the discount price is formatted without a locale.
        final Locale locale = fetchedVirtualItem.getLocale().orElse(null);
        try {
            final String productType;
            {
                // A null type, or one MiscUtils cannot convert, leaves productType null; only the
                // unconvertible case is logged at debug level.
                final String value = vItem.getType();
                final Optional<String> maybeProductType;
                if (value != null) {
                    maybeProductType = OptionalUtils.or(MiscUtils.convPrivonorItemTypeToProductType(value), () -> {
                        Logger.debug(String.format("Encountered a unknown virtual item type: %s (sku=%s)", value, vItem.getSku()));
                        return Optional.empty();
                    });
                } else {
                    maybeProductType = Optional.empty();
                }
                productType = maybeProductType.orElse(null);
            }
            // Both title and name come from the item's name. packageDisplayName, skuDetailsToken
            // and serializedDocid are put as null, so the keys are absent and read back as empty
            // strings.
            return Either.right(new ProductDetails(
                    new JSONObject()
                            .put("productId", vItem.getSku())
                            .put("type", productType)
                            .put("title", vItem.getName())
                            .put("name", vItem.getName())
                            .put("description", vItem.getDescription())
                            .put("packageDisplayName", (String) null)
                            .put("iconUrl", vItem.getImageUrl())
                            .put("skuDetailsToken", (String) null)
                            .put("serializedDocid", (String) null)
                            .put("oneTimePurchaseOfferDetails", Optional.ofNullable(vItem.getPrice())
                                    .flatMap(price -> {
                                        // Any exception while building the offer is caught at the
                                        // end of this block. It drops the whole offer object, so
                                        // the product gets no one-time offer, but the conversion
                                        // itself still succeeds.
                                        try {
                                            // Formatted from the amount without discount and the
                                            // currency id. If either is null or the formatter
                                            // returns nothing, the text falls back to the literal
                                            // n/a.
                                            final String formattedPrice = Optional.ofNullable(price.getAmountWithoutDiscountDecimal())
                                                    .flatMap(amountWithoutDiscountDecimal -> Optional.ofNullable(price.getCurrencyId())
                                                            .flatMap(currencyId -> CurrencyFormatter.format(amountWithoutDiscountDecimal, price.getCurrencyId(), locale)))
                                                    .orElse("n/a");
                                            // Micro amounts are written with toPlainString, so the
                                            // JSON holds a decimal string without exponent
                                            // notation; OneTimePurchaseOfferDetails reads it back
                                            // through BigDecimalUtils.fromJsonStringAsLong. A null
                                            // amount removes the key.
                                            return Optional.of(
                                                    new JSONObject()
                                                            .put("formattedPrice", formattedPrice)
                                                            .put("priceAmountMicros", Optional.ofNullable(price.getAmountWithoutDiscountDecimal())
                                                                    .map(amountWithoutDiscountDecimal -> BigDecimalUtils.toMicros(amountWithoutDiscountDecimal).toPlainString())
                                                                    .orElse(null))
                                                            .put("priceCurrencyCode", price.getCurrencyId())
                                                            .put("fullPriceMicros", Optional.ofNullable(price.getAmountDecimal())
                                                                    .map(amountDecimal -> BigDecimalUtils.toMicros(amountDecimal).toPlainString())
                                                                    .orElse(null))
                                                            // Fingerprint of the item's properties, used as the offer token.
                                                            .put("offerIdToken", Optional.of(new ArrayList<Integer>(8))
                                                                    .map(paths -> {
                                                                        // Each helper call adds hashes of one property to
                                                                        // paths in a fixed order, and nested objects are
                                                                        // first hashed field by field into their own lists.
                                                                        // The token is the hash of this ordered list, so
                                                                        // reordering these calls or adding a field changes
                                                                        // every token produced.
                                                                        ListUtils.appendHashIfNotNull(paths, vItem.getSku());
                                                                        ListUtils.appendHashIfNotNull(paths, vItem.getType());
                                                                        ListUtils.appendHashIfNotNull(paths, vItem.getVirtualItemType());
                                                                        // Limits nest three levels deep (limits, per-user,
                                                                        // recurrent schedule), and each level collects its
                                                                        // own list before it is added to the level above.
                                                                        ListUtils.appendHashIfNotNullAsList(paths, vItem.getLimits(), limits -> {
                                                                            final List<Integer> _paths1 = new ArrayList<>(1);
                                                                            ListUtils.appendHashIfNotNullAsList(_paths1, limits.getPerUser(), perUser -> {
                                                                                final List<Integer> _paths2 = new ArrayList<>(3);
                                                                                ListUtils.appendHashIfNotNull(_paths2, perUser.getAvailable());
                                                                                ListUtils.appendHashIfNotNull(_paths2, perUser.getTotal());
                                                                                ListUtils.appendHashIfNotNullAsList(_paths2, perUser.getRecurrentSchedule(), recurrentSchedule -> {
                                                                                    final List<Integer> _paths3 = new ArrayList<>(2);
                                                                                    ListUtils.appendHashIfNotNull(_paths3, recurrentSchedule.getIntervalType());
                                                                                    ListUtils.appendHashIfNotNull(_paths3, recurrentSchedule.getResetNextDate());
                                                                                    return _paths3;
                                                                                });
                                                                                return _paths2;
                                                                            });
                                                                            return _paths1;
                                                                        });
                                                                        // Whether the item is free is part of the token, so
                                                                        // switching between free and paid changes it even if
                                                                        // the prices stay the same.
                                                                        ListUtils.appendHashIfNotNull(paths, vItem.isFree());
                                                                        // This hashes the price object once more, this time
                                                                        // reading getCurrency rather than the getCurrencyId
                                                                        // used for formatting.
                                                                        ListUtils.appendHashIfNotNullAsList(paths, vItem.getPrice(), _price -> {
                                                                            final List<Integer> _paths2 = new ArrayList<>(3);
                                                                            ListUtils.appendHashIfNotNull(_paths2, _price.getAmountDecimal());
                                                                            ListUtils.appendHashIfNotNull(_paths2, _price.getAmountWithoutDiscountDecimal());
                                                                            ListUtils.appendHashIfNotNull(_paths2, _price.getCurrency());
                                                                            return _paths2;
                                                                        });
                                                                        // The callback returns one Optional hash per virtual
                                                                        // price; amount and amount without discount come
                                                                        // from the nested calculated price.
                                                                        ListUtils.appendHashIfNotNullList(paths, vItem.getVirtualPrices(), virtualPrice -> {
                                                                            final List<Integer> _paths2 = new ArrayList<>(4);
                                                                            ListUtils.appendHashIfNotNull(_paths2, virtualPrice.getSku());
                                                                            ListUtils.appendHashIfNotNull(_paths2, virtualPrice.getType());
                                                                            ListUtils.appendHashIfNotNull(_paths2, virtualPrice.isDefault());
                                                                            ListUtils.appendHashIfNotNullAsList(_paths2, virtualPrice.getCalculatedPrice(), calculatedPrice -> {
                                                                                final List<Integer> _paths3 = new ArrayList<>(2);
                                                                                ListUtils.appendHashIfNotNull(_paths3, calculatedPrice.getAmount());
                                                                                ListUtils.appendHashIfNotNull(_paths3, calculatedPrice.getAmountWithoutDiscount());
                                                                                return _paths3;
                                                                            });
                                                                            // An entry with nothing collected maps to an empty
                                                                            // Optional rather than to the hash of an empty list.
                                                                            return _paths2.isEmpty() ? Optional.empty() : Optional.of(_paths2.hashCode());
                                                                        });
                                                                        // Attributes contribute only through their own
                                                                        // hashCode, so the token depends on how that type
                                                                        // defines it.
                                                                        ListUtils.appendHashIfNotNullList(paths, vItem.getAttributes(), obj -> Optional.of(obj.hashCode()));
                                                                        // Each promotion is reduced to one hash built from
                                                                        // its dates, its discount percent and value, its
                                                                        // bonus and its limits.
                                                                        ListUtils.appendHashIfNotNullList(paths, vItem.getPromotions(), promotion -> {
                                                                            final List<Integer> _paths2 = new ArrayList<>(6);
                                                                            ListUtils.appendHashIfNotNull(_paths2, promotion.getDateStart());
                                                                            ListUtils.appendHashIfNotNull(_paths2, promotion.getDateEnd());
                                                                            ListUtils.appendHashIfNotNull(_paths2, promotion.getDiscount().getPercent());
                                                                            ListUtils.appendHashIfNotNull(_paths2, promotion.getDiscount().getValue());
                                                                            ListUtils.appendHashIfNotNull(_paths2, promotion.getBonus());
                                                                            ListUtils.appendHashIfNotNull(_paths2, promotion.getLimits());
                                                                            return _paths2.isEmpty() ? Optional.empty() : Optional.of(_paths2.hashCode());
                                                                        });
                                                                        // A consumable contributes only its usage count,
                                                                        // passed through HashUtils.computeHashIfNotNull.
                                                                        ListUtils.appendHashIfNotNullAsList(paths, vItem.getInventoryOption(), inventoryOption -> {
                                                                            final List<Integer> _paths2 = new ArrayList<>(2);
                                                                            ListUtils.appendHashIfNotNull(_paths2, inventoryOption.getConsumable(), consumable -> HashUtils.computeHashIfNotNull(consumable.getUsagesCount()));
                                                                            ListUtils.appendHashIfNotNull(_paths2, inventoryOption.getExpirationPeriod());
                                                                            return _paths2;
                                                                        });
                                                                        // List.hashCode combines the element hashes in
                                                                        // order, and %x prints the int as unsigned hex; for
                                                                        // example, 255 becomes ff and -1 becomes ffffffff.
                                                                        final String hash = String.format("%x", paths.hashCode());
                                                                        Logger.debug("sku=" + vItem.getSku() + " offerIdToken=" + hash);
                                                                        return hash;
                                                                    })
                                                                    .orElse(null))
                                                            .put("discountDisplayInfo", Optional.ofNullable(price.getAmountDecimal())
                                                                    .flatMap(fullPrice -> Optional.ofNullable(price.getAmountWithoutDiscountDecimal())
                                                                            .filter(beforeDiscount -> beforeDiscount.compareTo(BigDecimal.ZERO) > 0)
                                                                            .flatMap(beforeDiscount -> Optional.ofNullable(price.getCurrencyId())
                                                                                    .flatMap(currencyId -> CurrencyFormatter.format(fullPrice, price.getCurrencyId()))
                                                                                    .flatMap(formattedFullPrice -> {
                                                                                        // Discount in percent relative to the price before discount.
                                                                                        final long percentageDiscount = Math.max(
                                                                                                0L,
                                                                                                100L - fullPrice.multiply(BigDecimal.valueOf(100L)).divide(beforeDiscount, RoundingMode.HALF_DOWN).intValue()
                                                                                        );
                                                                                        // In the computation above, fullPrice 7.50 and
                                                                                        // beforeDiscount 10.00 give 750.00 divided by 10.00
                                                                                        // at scale 2, which is 75.00, so the discount is 25.
                                                                                        // A fullPrice above beforeDiscount gives a negative
                                                                                        // value, which is clamped to 0. The filter on values
                                                                                        // above zero prevents division by zero, and if any
                                                                                        // input is missing the key is removed.
                                                                                        try {
                                                                                            return Optional.of(
                                                                                                    new JSONObject()
                                                                                                            .put("percentageDiscount", percentageDiscount)
                                                                                                            .put("formattedPrice", formattedFullPrice)
                                                                                            );
                                                                                        } catch (final Exception e) {
                                                                                            // Only discountDisplayInfo is lost here; the rest of
                                                                                            // the offer object is still built.
                                                                                            Logger.errorD(String.format(Locale.getDefault(), "Failed to serialize discount information (sku=%s)", vItem.getSku()), e);
                                                                                            return Optional.empty();
                                                                                        }
                                                                                    })
                                                                            ))
                                                                    .orElse(null)));
                                        } catch (final Exception e) {
                                            Logger.errorD(String.format(Locale.getDefault(), "Failed to parse virtual item's pricing (sku=%s)", vItem.getSku()), e);
                                            return Optional.empty();
                                        }
                                    })
                                    .orElseGet(() -> {
                                        // A missing price removes the offer key entirely, so the
                                        // resulting product has no one-time offer rather than
                                        // failing to convert.
                                        Logger.error(String.format(Locale.getDefault(), "Virtual item doesn't have a price (sku=%s)", vItem.getSku()));
                                        return null;
                                    }))
                            .toString()
            ));
        } catch (final Exception e) {
            // Covers every failure in the block, including the constructor's
            // IllegalArgumentException when the sku or the resolved type is missing; the item's
            // sku is kept in the message.
            return Either.left(
                    BillingResult.create(
                            BillingClient.BillingResponseCode.ERROR,
                            String.format("Failed to parse a virtual item (sku=%s)", vItem.getSku()),
                            e
                    )
            );
        }
    }

    /**
     * ⚠️ <b>Compares serialized JSON strings.</b>
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The pattern check is false for null and for other types, and binds the cast in the same
        // step.
        if (obj instanceof final ProductDetails that) {
            // TextUtils.equals also treats two null strings as equal.
            return TextUtils.equals(this.jsonString, that.jsonString);
        } else {
            return false;
        }
    }

    public String getDescription() {
        return this.description;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public String getName() {
        return this.name;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        // Returns the first offer, or null when the list is empty or absent.
        return this.maybeOneTimePurchaseOfferDetailsList.flatMap(list -> list.stream().findFirst()).orElse(null);
    }

    public String getPackageDisplayName() {
        return this.packageDisplayName;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getProductType() {
        return this.productType;
    }

    List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Returns null for SUBS and PLAY_PASS_SUBS products without offers, and an empty list for
        // other types without offers.
        return this.maybeSubscriptionOfferDetails.orElse(null);
    }

    public String getTitle() {
        return this.title;
    }

    // Hashes the serialized JSON string.
    @Override
    public int hashCode() {
        // Matches equals, which compares the same string, so equal instances always share a hash.
        return this.jsonString.hashCode();
    }

    @Override
    public String toString() {
        // The offer field is printed through Optional's own toString, so it appears as
        // Optional[...] or Optional.empty.
        return "ProductDetails{" +
                "jsonString='" + this.jsonString + '\'' +
                ", parsedJson=" + this.parsedJson +
                ", productId='" + this.productId + '\'' +
                ", productType='" + this.productType + '\'' +
                ", title='" + this.title + '\'' +
                ", productDetailsToken='" + this.productDetailsToken + '\'' +
                ", subscriptionOfferDetails=" + this.maybeSubscriptionOfferDetails.map(Object::toString) +
                ", iconUrl=" + this.iconUrl +
                '}';
    }

    /**
     * Reads one phase using only opt getters, so absent keys become empty strings or 0 instead of
     * errors; a missing recurrenceMode reads as 0, which is none of the RecurrenceMode values.
     */
    static final class PricingPhase {

        private final String billingPeriod;

        private final String priceCurrencyCode;

        private final String formattedPrice;

        private final long priceAmountMicros;

        private final int recurrenceMode;

        private final int billingCycleCount;

        private PricingPhase(JSONObject pricingPhase) {
            billingPeriod = pricingPhase.optString("billingPeriod");
            priceCurrencyCode = pricingPhase.optString("priceCurrencyCode");
            formattedPrice = pricingPhase.optString("formattedPrice");
            priceAmountMicros = pricingPhase.optLong("priceAmountMicros");
            recurrenceMode = pricingPhase.optInt("recurrenceMode");
            billingCycleCount = pricingPhase.optInt("billingCycleCount");
        }

        public int getBillingCycleCount() {
            return billingCycleCount;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }
    }

    /**
     * Estimated recurrence period covered under a recurring pricing phase.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface RecurrenceMode {
        /**
         * These are the int values expected in PricingPhase.recurrenceMode; with SOURCE retention,
         * the annotation exists only at compile time.
         */
        int INFINITE_RECURRING = 1;
        int FINITE_RECURRING = 2;
        int NON_RECURRING = 3;
    }

    static final class PricingPhases {
        private final List<PricingPhase> pricingPhases;

        private PricingPhases(final JSONArray jsonArray) {
            // Entries that are not objects are skipped instead of failing, unlike the offer lists
            // in the outer constructor. A null or empty array gives an immutable empty list.
            if (jsonArray != null && jsonArray.length() > 0) {
                final ArrayList<PricingPhase> list = new ArrayList<>(8);
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        list.add(new PricingPhase(jsonObject));
                    }
                }
                list.trimToSize();
                this.pricingPhases = list;
            } else {
                this.pricingPhases = Collections.emptyList();
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhases;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final DiscountDisplayInfo discountDisplayInfo;
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String offerIdToken;
        private final String offerId;
        private final List<String> offerTags;
        private final Long fullPriceAmountMicros;
        private final Optional<ValidTimeWindow> maybeValidTimeWindow;
        private final Optional<LimitedQuantityInfo> maybeLimitedQuantityInfo;
        private final Optional<PreorderDetails> maybePreorderDetails;

        /**
         * Only reading offer tags can throw here; every other field falls back to a default or an
         * empty value when it is missing.
         */
        OneTimePurchaseOfferDetails(JSONObject jsonOneTimePurchaseOfferDetails) throws JSONException {
            formattedPrice = jsonOneTimePurchaseOfferDetails.optString("formattedPrice");
            // Falls back to 0 with an error log when fromJsonStringAsLong returns an error, so a
            // price of 0 cannot be told apart from a failed read.
            priceAmountMicros = BigDecimalUtils.fromJsonStringAsLong(jsonOneTimePurchaseOfferDetails, "priceAmountMicros")
                    .getRightOr(err -> {
                        Logger.error(err);
                        return 0L;
                    });
            priceCurrencyCode = jsonOneTimePurchaseOfferDetails.optString("priceCurrencyCode");
            offerIdToken = jsonOneTimePurchaseOfferDetails.optString("offerIdToken");
            offerId = jsonOneTimePurchaseOfferDetails.optString("offerId");
            final JSONArray maybeOfferTags = jsonOneTimePurchaseOfferDetails.optJSONArray("offerTags");
            if (maybeOfferTags != null && maybeOfferTags.length() > 0) {
                final ArrayList<String> list = new ArrayList<>(8);
                for (int i = 0; i < maybeOfferTags.length(); i++) {
                    list.add(maybeOfferTags.getString(i));
                }
                list.trimToSize();
                offerTags = list;
            } else {
                offerTags = Collections.emptyList();
            }
            // Errors are dropped silently here and leave null, which getFullPriceAmountMicros
            // replaces with priceAmountMicros.
            fullPriceAmountMicros = BigDecimalUtils.fromJsonStringAsLong(jsonOneTimePurchaseOfferDetails, "fullPriceMicros").getRightOr((Long) null);
            // An absent key also leaves null, so getDiscountDisplayInfo may return null.
            discountDisplayInfo = Optional.ofNullable(jsonOneTimePurchaseOfferDetails.optJSONObject("discountDisplayInfo"))
                    .flatMap(discountDisplayInfoJson -> DiscountDisplayInfo.parse(discountDisplayInfoJson).fold(
                            // A malformed entry is logged and skipped.
                            err -> {
                                Logger.error(err);
                                return Optional.empty();
                            },
                            Optional::of
                    ))
                    .orElse(null);
            final JSONObject jsonValidTimeWindow = jsonOneTimePurchaseOfferDetails.optJSONObject("validTimeWindow");
            // Each of these three values is kept only when its key holds an object; a missing key
            // or a non-object value leaves an empty Optional.
            maybeValidTimeWindow = jsonValidTimeWindow != null ? Optional.of(new ValidTimeWindow(jsonValidTimeWindow)) : Optional.empty();
            final JSONObject jsonLimitedQuantityInfo = jsonOneTimePurchaseOfferDetails.optJSONObject("limitedQuantityInfo");
            maybeLimitedQuantityInfo = jsonLimitedQuantityInfo != null ? Optional.of(new LimitedQuantityInfo(jsonLimitedQuantityInfo)) : Optional.empty();
            final JSONObject jsonPreorderDetails = jsonOneTimePurchaseOfferDetails.optJSONObject("preorderDetails");
            maybePreorderDetails = jsonPreorderDetails != null ? Optional.of(new PreorderDetails(jsonPreorderDetails)) : Optional.empty();
        }

        public DiscountDisplayInfo getDiscountDisplayInfo() {
            return discountDisplayInfo;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getFullPriceAmountMicros() {
            // Without a full price, both getters agree; for example, a priceAmountMicros of
            // 1990000 is returned by both.
            return fullPriceAmountMicros != null ? fullPriceAmountMicros : getPriceAmountMicros();
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferIdToken() {
            return offerIdToken;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final Optional<String> maybeOfferId;
        private final PricingPhases pricingPhases;
        private final String offerToken;
        private final List<String> offerTags;
        private final Optional<InstallmentPlanDetails> maybeInstallmentPlanDetails;

        SubscriptionOfferDetails(final JSONObject subOfferDetails) throws JSONException {
            this.basePlanId = subOfferDetails.optString("basePlanId");
            // optString returns an empty string for a missing key, and the filter turns that into
            // an empty Optional, so getOfferId yields null rather than an empty string.
            this.maybeOfferId = Optional.of(subOfferDetails.optString("offerId")).filter(offerId -> !offerId.isEmpty());
            // Unlike the other keys, offerIdToken and pricingPhases are required: getString and
            // getJSONArray throw JSONException when they are absent.
            this.offerToken = subOfferDetails.getString("offerIdToken");
            this.pricingPhases = new PricingPhases(subOfferDetails.getJSONArray("pricingPhases"));
            final JSONObject maybeInstallmentPlanDetails = subOfferDetails.optJSONObject("installmentPlanDetails");
            this.maybeInstallmentPlanDetails = Optional.ofNullable(maybeInstallmentPlanDetails != null ? new InstallmentPlanDetails(maybeInstallmentPlanDetails) : null);
            final JSONArray maybeOfferTags = subOfferDetails.optJSONArray("offerTags");
            if (maybeOfferTags != null && maybeOfferTags.length() > 0) {
                final ArrayList<String> list = new ArrayList<>(8);
                for (int i = 0; i < maybeOfferTags.length(); i++) {
                    list.add(maybeOfferTags.getString(i));
                }
                list.trimToSize();
                this.offerTags = list;
            } else {
                this.offerTags = Collections.emptyList();
            }
        }

        public String getBasePlanId() {
            return this.basePlanId;
        }

        // Optional.
        public String getOfferId() {
            return this.maybeOfferId.orElse(null);
        }

        public List<String> getOfferTags() {
            return this.offerTags;
        }

        public String getOfferToken() {
            return this.offerToken;
        }

        public PricingPhases getPricingPhases() {
            return this.pricingPhases;
        }
    }
}
