/*
 * Holds an int that create admits only when it is greater than zero, returning an Error through
 * Either for zero or negative input.
 */
package com.privonor.android.mobile;

public final class PositiveInteger {
    private final int value;

    PositiveInteger(int value) {
        this.value = value;
    }

    public static Either<Error, PositiveInteger> create(int value) {
        return Either.ofBoolean(value > 0, () -> Error.of("Value must be greater than 0"), () -> new PositiveInteger(value));
    }

    public int getValue() {
        return value;
    }
}
