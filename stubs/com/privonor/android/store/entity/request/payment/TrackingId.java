/*
 * Stand-in for the maker's store module: a tracking ID sent with a create-order request. This
 * stand-in accepts 1 to 32 letters, digits, '-' or '_'.
 */
package com.privonor.android.store.entity.request.payment;

import java.util.regex.Pattern;

public final class TrackingId {
    private static final Pattern FORMAT = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    private final String value;

    private TrackingId(String value) {
        this.value = value;
    }

    /** Throws IllegalArgumentException for a value that is not a tracking ID. */
    public static TrackingId parse(String value) {
        if (value == null || !FORMAT.matcher(value).matches()) {
            throw new IllegalArgumentException("Not a tracking ID: " + value);
        }
        return new TrackingId(value);
    }

    public String getValue() {
        return value;
    }
}
