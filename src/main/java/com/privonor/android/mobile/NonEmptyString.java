package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * A string known to hold at least one character. It is not trimmed.
 */
final class NonEmptyString {
    private final String string;

    private NonEmptyString(String string) {
        this.string = string;
    }

    /**
     * Empty for null and for "".
     */
    @NonNull
    public static Optional<NonEmptyString> of(@Nullable String string) {
        return string == null || string.isEmpty()
                ? Optional.empty()
                : Optional.of(new NonEmptyString(string));
    }

    @NonNull
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
