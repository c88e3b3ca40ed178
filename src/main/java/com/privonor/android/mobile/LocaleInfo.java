package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

/**
 * A locale for the store and the payment page, with an optional currency code (ISO 4217, e.g.
 * "USD"). Without a currency code the service picks the currency.
 */
public final class LocaleInfo {
    private final Locale locale;
    private final String currencyCode;

    private LocaleInfo(Locale locale, String currencyCode) {
        this.locale = locale;
        this.currencyCode = currencyCode;
    }

    @NonNull
    public static LocaleInfo of(@NonNull Locale locale, @Nullable String currencyCode) {
        return new LocaleInfo(locale, currencyCode);
    }

    /**
     * The device locale, with its country's currency when the locale names a country that has one.
     */
    @NonNull
    public static LocaleInfo getDefault() {
        final Locale locale = Locale.getDefault();
        String currencyCode = null;
        try {
            final Currency currency = Currency.getInstance(locale);
            if (currency != null) {
                currencyCode = currency.getCurrencyCode();
            }
        } catch (IllegalArgumentException e) {
            // The locale names no country, or one without a known currency
        }
        return new LocaleInfo(locale, currencyCode);
    }

    @NonNull
    public Locale getLocale() {
        return locale;
    }

    Optional<NonEmptyString> getCurrencyCode() {
        return NonEmptyString.of(currencyCode);
    }

    /**
     * The locale alone, in {@link Locale#toString()} form (e.g. "en_US").
     */
    @Override
    public String toString() {
        return locale.toString();
    }
}
