package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

/**
 * Formats an amount as a price in a currency, for display.
 */
final class CurrencyFormatter {
    /**
     * Formats with the device's locale.
     */
    @NonNull
    static Optional<String> format(@NonNull BigDecimal amount, @NonNull String currencyCode) {
        return format(amount, currencyCode, null);
    }

    /**
     * Formats with the locale's conventions (the device's locale when null) and the currency's
     * number of fraction digits, e.g. 1.99 USD in en_US gives "$1.99". An unknown currency code
     * gives empty.
     */
    @NonNull
    static Optional<String> format(@NonNull BigDecimal amount, @NonNull String currencyCode, @Nullable Locale locale) {
        try {
            final Currency currency = Currency.getInstance(currencyCode);
            final NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale != null ? locale : Locale.getDefault());
            numberFormat.setCurrency(currency);
            // setCurrency keeps the locale's fraction digits: take the currency's own.
            if (currency.getDefaultFractionDigits() >= 0) {
                numberFormat.setMinimumFractionDigits(currency.getDefaultFractionDigits());
                numberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            }
            return Optional.of(numberFormat.format(amount));
        } catch (Exception e) {
            Logger.debug("Failed to format a price (amount=%s currency=%s)", amount.toPlainString(), currencyCode);
            return Optional.empty();
        }
    }
}
