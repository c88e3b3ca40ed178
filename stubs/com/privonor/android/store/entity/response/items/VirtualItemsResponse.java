/*
 * Stand-in for the maker's store module: one page of the catalogue's virtual items, as the store's
 * catalogue query answers it. Items are read from the catalogue JSON (see ServiceState); keys the
 * file leaves out read as null. Values the library only hashes (attributes, promotion bonus and
 * limits, expiration period) are kept as their JSON text, so their hash depends on their content.
 */
package com.privonor.android.store.entity.response.items;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class VirtualItemsResponse {
    private final List<Item> items;
    private final boolean hasMore;
    private final Locale geoLocale;

    public VirtualItemsResponse(List<Item> items, boolean hasMore, Locale geoLocale) {
        this.items = items;
        this.hasMore = hasMore;
        this.geoLocale = geoLocale;
    }

    public List<Item> getItems() {
        return items;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    /** The locale the store derived from the user's location, or null when not requested. */
    public Locale getGeoLocale() {
        return geoLocale;
    }

    public static final class Item {
        private final String sku;
        private final String type;
        private final String name;
        private final String description;
        private final String imageUrl;
        private final String virtualItemType;
        private final boolean free;
        private final Price price;
        private final Limits limits;
        private final List<VirtualPrice> virtualPrices;
        private final List<String> attributes;
        private final List<Promotion> promotions;
        private final InventoryOption inventoryOption;

        public Item(JSONObject json) {
            sku = string(json, "sku");
            type = string(json, "type");
            name = string(json, "name");
            description = string(json, "description");
            imageUrl = string(json, "image_url");
            virtualItemType = string(json, "virtual_item_type");
            free = json.optBoolean("is_free", false);
            price = object(json, "price", Price::new);
            limits = object(json, "limits", Limits::new);
            virtualPrices = list(json, "virtual_prices", v -> new VirtualPrice((JSONObject) v));
            attributes = list(json, "attributes", String::valueOf);
            promotions = list(json, "promotions", v -> new Promotion((JSONObject) v));
            inventoryOption = object(json, "inventory_option", InventoryOption::new);
        }

        public String getSku() {
            return sku;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getVirtualItemType() {
            return virtualItemType;
        }

        public boolean isFree() {
            return free;
        }

        public Price getPrice() {
            return price;
        }

        public Limits getLimits() {
            return limits;
        }

        public List<VirtualPrice> getVirtualPrices() {
            return virtualPrices;
        }

        public List<String> getAttributes() {
            return attributes;
        }

        public List<Promotion> getPromotions() {
            return promotions;
        }

        public InventoryOption getInventoryOption() {
            return inventoryOption;
        }
    }

    public static final class Price {
        private final BigDecimal amount;
        private final BigDecimal amountWithoutDiscount;
        private final String currency;

        Price(JSONObject json) {
            amount = decimal(json, "amount");
            amountWithoutDiscount = decimal(json, "amount_without_discount");
            currency = string(json, "currency");
        }

        public BigDecimal getAmountDecimal() {
            return amount;
        }

        public BigDecimal getAmountWithoutDiscountDecimal() {
            return amountWithoutDiscount;
        }

        /** The ISO 4217 currency code. */
        public String getCurrencyId() {
            return currency;
        }

        /** The same currency code as getCurrencyId. */
        public String getCurrency() {
            return currency;
        }
    }

    public static final class Limits {
        private final PerUser perUser;

        Limits(JSONObject json) {
            perUser = object(json, "per_user", PerUser::new);
        }

        public PerUser getPerUser() {
            return perUser;
        }
    }

    public static final class PerUser {
        private final Integer available;
        private final Integer total;
        private final RecurrentSchedule recurrentSchedule;

        PerUser(JSONObject json) {
            available = integer(json, "available");
            total = integer(json, "total");
            recurrentSchedule = object(json, "recurrent_schedule", RecurrentSchedule::new);
        }

        public Integer getAvailable() {
            return available;
        }

        public Integer getTotal() {
            return total;
        }

        public RecurrentSchedule getRecurrentSchedule() {
            return recurrentSchedule;
        }
    }

    public static final class RecurrentSchedule {
        private final String intervalType;
        private final String resetNextDate;

        RecurrentSchedule(JSONObject json) {
            intervalType = string(json, "interval_type");
            resetNextDate = string(json, "reset_next_date");
        }

        public String getIntervalType() {
            return intervalType;
        }

        public String getResetNextDate() {
            return resetNextDate;
        }
    }

    public static final class VirtualPrice {
        private final String sku;
        private final String type;
        private final Boolean isDefault;
        private final CalculatedPrice calculatedPrice;

        VirtualPrice(JSONObject json) {
            sku = string(json, "sku");
            type = string(json, "type");
            isDefault = json.isNull("is_default") ? null : json.optBoolean("is_default");
            calculatedPrice = object(json, "calculated_price", CalculatedPrice::new);
        }

        public String getSku() {
            return sku;
        }

        public String getType() {
            return type;
        }

        public Boolean isDefault() {
            return isDefault;
        }

        public CalculatedPrice getCalculatedPrice() {
            return calculatedPrice;
        }
    }

    public static final class CalculatedPrice {
        private final BigDecimal amount;
        private final BigDecimal amountWithoutDiscount;

        CalculatedPrice(JSONObject json) {
            amount = decimal(json, "amount");
            amountWithoutDiscount = decimal(json, "amount_without_discount");
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public BigDecimal getAmountWithoutDiscount() {
            return amountWithoutDiscount;
        }
    }

    public static final class Promotion {
        private final String dateStart;
        private final String dateEnd;
        private final Discount discount;
        private final String bonus;
        private final String limits;

        Promotion(JSONObject json) {
            dateStart = string(json, "date_start");
            dateEnd = string(json, "date_end");
            // Always present, so the discount's fields can be read without a null check.
            final JSONObject discountJson = json.optJSONObject("discount");
            discount = new Discount(discountJson != null ? discountJson : new JSONObject());
            bonus = text(json, "bonus");
            limits = text(json, "limits");
        }

        public String getDateStart() {
            return dateStart;
        }

        public String getDateEnd() {
            return dateEnd;
        }

        public Discount getDiscount() {
            return discount;
        }

        public String getBonus() {
            return bonus;
        }

        public String getLimits() {
            return limits;
        }
    }

    public static final class Discount {
        private final String percent;
        private final String value;

        Discount(JSONObject json) {
            percent = string(json, "percent");
            value = string(json, "value");
        }

        public String getPercent() {
            return percent;
        }

        public String getValue() {
            return value;
        }
    }

    public static final class InventoryOption {
        private final Consumable consumable;
        private final String expirationPeriod;

        InventoryOption(JSONObject json) {
            consumable = object(json, "consumable", Consumable::new);
            expirationPeriod = text(json, "expiration_period");
        }

        public Consumable getConsumable() {
            return consumable;
        }

        public String getExpirationPeriod() {
            return expirationPeriod;
        }
    }

    public static final class Consumable {
        private final Integer usagesCount;

        Consumable(JSONObject json) {
            usagesCount = integer(json, "usages_count");
        }

        public Integer getUsagesCount() {
            return usagesCount;
        }
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : String.valueOf(json.opt(key));
    }

    private static Integer integer(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optInt(key);
    }

    private static BigDecimal decimal(JSONObject json, String key) {
        return json.isNull(key) ? null : new BigDecimal(json.optString(key));
    }

    private static <T> T object(JSONObject json, String key, Function<JSONObject, T> fn) {
        final JSONObject value = json.optJSONObject(key);
        return value != null ? fn.apply(value) : null;
    }

    private static <T> List<T> list(JSONObject json, String key, Function<Object, T> fn) {
        final JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        final List<T> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(fn.apply(array.opt(i)));
        }
        return list;
    }
}
