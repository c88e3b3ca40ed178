package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

final class BigDecimalUtils {
    private static final BigDecimal MICROS_PER_UNIT = BigDecimal.valueOf(1_000_000L);

    /**
     * The amount in millionths, rounded to a whole number, so its plain string parses as a long.
     * E.g. 1.99 gives 1990000.
     */
    @NonNull
    static BigDecimal toMicros(@NonNull BigDecimal amount) {
        return amount.multiply(MICROS_PER_UNIT).setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * Reads a long written as a decimal string (or number) under the key. A missing key or a value
     * that is not a whole number gives a left.
     */
    @NonNull
    static Either<Error, Long> fromJsonStringAsLong(@NonNull JSONObject json, @NonNull String key) {
        if (json.isNull(key)) {
            return Either.left(Error.of("Missing value (key=%s)", key));
        }
        final String value = json.optString(key);
        try {
            return Either.right(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return Either.left(Error.of(e, "Failed to read a long value (key=%s value=%s)", key, value));
        }
    }
}
