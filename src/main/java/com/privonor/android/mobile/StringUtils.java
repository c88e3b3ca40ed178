package com.privonor.android.mobile;

import java.util.Locale;

final class StringUtils {

    /**
     * Formats like {@link String#format(Locale, String, Object...)} with the device locale. Without
     * arguments fmt is returned unchanged, so finished text with a literal '%' passes through.
     */
    public static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return fmt;
        }
        return String.format(Locale.getDefault(), fmt, args);
    }
}
