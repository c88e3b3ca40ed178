package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The discount of a one-time offer: the percentage off the price before discount, and the
 * discounted price, formatted.
 */
public final class DiscountDisplayInfo {
    private final int percentageDiscount;
    private final String formattedPrice;

    private DiscountDisplayInfo(int percentageDiscount, String formattedPrice) {
        this.percentageDiscount = percentageDiscount;
        this.formattedPrice = formattedPrice;
    }

    /**
     * Reads "percentageDiscount" and "formattedPrice"; a missing or malformed value gives a left.
     */
    @NonNull
    static Either<Error, DiscountDisplayInfo> parse(@NonNull JSONObject json) {
        try {
            return Either.right(new DiscountDisplayInfo(json.getInt("percentageDiscount"), json.getString("formattedPrice")));
        } catch (JSONException e) {
            return Either.left(Error.of(e, "Failed to parse discount display info"));
        }
    }

    /**
     * The discount in percent of the price before discount, 0 to 100.
     */
    public int getPercentageDiscount() {
        return percentageDiscount;
    }

    /**
     * The discounted price, formatted with its currency.
     */
    public String getFormattedPrice() {
        return formattedPrice;
    }
}
