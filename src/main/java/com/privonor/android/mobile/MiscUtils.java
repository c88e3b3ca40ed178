/*
 * Stateless helpers used by billing and payment code. The parsing and mapping helpers return an
 * empty Optional on unusable input instead of throwing. The random helpers return values whose
 * upper bound is included.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

@SuppressWarnings({ "unused" })
final class MiscUtils {
    // A null prefix becomes "". The W is capitalized only when the stripped prefix ends in a
    // character that is not a space, letter or digit, and the original prefix is kept unchanged.
    // For example, "Failed: " gives "Failed: Wrong connection state (...)", "Purchase" gives
    // "Purchase wrong connection state (...)", and null gives " wrong connection state (...)".
    public static String buildWrongConnectionStateErrorMessage(@Nullable String messagePrefix,
        @Nullable String expectedState,
        IBillingConnectionState currentState) {
        final String prefix = messagePrefix == null ? "" : messagePrefix;

        // A prefix ending with punctuation starts a new sentence, so the "W" is capitalized.
        final boolean capitalizeW = NonEmptyString
            .of(messagePrefix)
            .flatMap(string -> NonEmptyString.of(string.getString().strip()).filter(end -> {
                final char lastCharacter = end.getString().charAt(end.getString().length() - 1);
                return !Character.isSpaceChar(lastCharacter)
                    && !Character.isAlphabetic(lastCharacter)
                    && !Character.isDigit(lastCharacter);
            }))
            .isPresent();

        return String.format(
            "%s%srong connection state (expected=%s current=%s)",
            prefix,
            capitalizeW ? "W" : " w",
            expectedState,
            currentState);
    }

    // Only "virtual_good" and "virtual_currency", compared without regard to case, map to INAPP.
    // Any other string gives empty.
    public static Optional<String> convPrivonorItemTypeToProductType(@NonNull String privonorItemType) {
        return OptionalUtils.of(privonorItemType.equalsIgnoreCase("virtual_good") || privonorItemType.equalsIgnoreCase("virtual_currency"),
            () -> BillingClient.ProductType.INAPP);
    }

    @NonNull
    public static Optional<Long> extractInvoiceIdFromResult(@NonNull XPayments.Result result) {
        // A missing invoice id, or one that is not a valid long, gives empty instead of an
        // exception.
        return NonEmptyString.of(result.getInvoiceId()).flatMap(string -> parseLong(string.getString()));
    }

    @NonNull
    public static Optional<Long> parseLong(@Nullable String input) {
        if (TextUtils.isEmpty(input)) {
            return Optional.empty();
        } else {
            // Out-of-range text such as "9223372036854775808" throws NumberFormatException, which
            // is caught here and gives empty.
            try {
                return Optional.of(Long.parseLong(input));
            } catch (Exception e) {
                return Optional.empty();
            }
        }
    }

    // nextDouble(max) draws from [0, max) and throws if max is not positive. A draw within one
    // float ulp of max is snapped to max, so max itself can be returned.
    public static float randomInclusive(float max) {
        final double result = ThreadLocalRandom.current().nextDouble(max);
        if (Math.abs(result - max) <= Math.ulp(max)) {
            return max;
        } else {
            return (float) result;
        }
    }

    public static int randomInclusive(int max) {
        // Widening to long before adding 1 keeps Integer.MAX_VALUE from overflowing, giving a
        // result in [0, max]. For example, max 0 means bound 1 and always 0, and a negative max
        // makes nextLong throw.
        return (int) ThreadLocalRandom.current().nextLong((long) max + 1);
    }
}
