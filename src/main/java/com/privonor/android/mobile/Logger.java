/*
 * Sends the SDK's log messages to Android's Log under one tag, filtering each by a process-wide
 * minimum level that init sets. Public methods check the level first and only then build the text
 * with StringUtils.format. The text goes to a per-level Impl method that picks the Log overload
 * with or without a throwable. Overloads taking an Error forward its message, plus its throwable
 * when one is attached. Methods ending in D put a DEBUG check in front of their own level's check.
 */
package com.privonor.android.mobile;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("unused")
final class Logger {
    static final boolean ALLOW_DEBUG_AND_MORE_EXPLICIT_LEVEL = true;
    static final String TAG = "PrivonorMobileSDK";
    /**
     * Volatile so a level set by init on one thread is seen by logging calls on other threads.
     * Until init runs, only levels that pass against ERROR are written.
     */
    private static volatile LogLevel logLevel = LogLevel.ERROR;

    /**
     * error.message is passed as the format string with no arguments. The throwable overload is
     * chosen only when one is attached, so Log receives the stack trace.
     */
    public static void debug(@NonNull Error error) {
        if (error.throwable != null) {
            debug(error.throwable, error.message);
        } else {
            debug(error.message);
        }
    }

    /**
     * Formatting happens inside the check, so a filtered message costs no string building.
     */
    public static void debug(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            debugImpl(null, StringUtils.format(format, args));
        }
    }

    public static void debug(@Nullable Throwable throwable,
                             @NonNull String format,
                             Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            debugImpl(throwable, StringUtils.format(format, args));
        }
    }

    /**
     * Chooses the Log overload by whether a throwable is present; errorImpl, infoImpl, verboseImpl
     * and warnImpl follow the same pattern.
     */
    private static void debugImpl(@Nullable Throwable throwable,
                                  @NonNull String message) {
        if (throwable != null) {
            Log.d(TAG, message, throwable);
        } else {
            Log.d(TAG, message);
        }
    }

    public static void error(@NonNull Error error) {
        if (error.throwable != null) {
            error(error.throwable, error.message);
        } else {
            error(error.message);
        }
    }

    public static void error(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.ERROR)) {
            errorImpl(null, StringUtils.format(format, args));
        }
    }

    public static void error(@Nullable Throwable throwable,
                             @NonNull String format,
                             Object... args) {
        if (isAllowed(LogLevel.ERROR)) {
            errorImpl(throwable, StringUtils.format(format, args));
        }
    }

    /**
     * Two checks must pass: DEBUG here, then ERROR inside error. If the configured level filters
     * out DEBUG, nothing is written, even though a plain error call would be.
     */
    public static void errorD(@NonNull Error error) {
        if (isAllowed(LogLevel.DEBUG)) {
            error(error);
        }
    }

    public static void errorD(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            error(format, args);
        }
    }

    public static void errorD(@Nullable Throwable throwable,
                              @NonNull String format,
                              Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            error(throwable, format, args);
        }
    }

    private static void errorImpl(@Nullable Throwable throwable,@NonNull String message) {
        if (throwable != null) {
            Log.e(Logger.TAG, message, throwable);
        } else {
            Log.e(Logger.TAG, message);
        }
    }

    public static void info(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.INFO)) {
            infoImpl(null, StringUtils.format(format, args));
        }
    }

    public static void info(@Nullable Throwable throwable,
                            @NonNull String format,
                            Object... args) {
        if (isAllowed(LogLevel.INFO)) {
            infoImpl(throwable, StringUtils.format(format, args));
        }
    }

    /**
     * Writes at info level only when DEBUG is allowed too.
     */
    public static void infoD(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            info(format, args);
        }
    }

    private static void infoImpl(@Nullable Throwable throwable,
                                 @NonNull String message) {
        if (throwable != null) {
            Log.i(TAG, message, throwable);
        } else {
            Log.i(TAG, message);
        }
    }

    /**
     * The level is stored before the confirmation is logged, so that message is filtered by the
     * new level and appears only if INFO passes it.
     */
    public static void init(LogLevel logLevel) {
        Logger.logLevel = logLevel;
        info("Set log level to '%s'", logLevel);
    }

    /**
     * Uses the declaration order of LogLevel's constants. A message passes when its level is
     * declared at or after the configured one; equal levels give compareTo 0 and pass.
     */
    public static boolean isAllowed(LogLevel messageLevel) {
        if (messageLevel.compareTo(logLevel) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void verbose(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.VERBOSE)) {
            verboseImpl(null, StringUtils.format(format, args));
        }
    }

    private static void verboseImpl(@Nullable Throwable throwable,
                                    @NonNull String message) {
        if (throwable != null) {
            Log.v(TAG, message, throwable);
        } else {
            Log.v(TAG, message);
        }
    }

    /**
     * Same forwarding as debug(Error), at warn level.
     */
    public static void warn(@NonNull Error error) {
        if (error.throwable != null) {
            warn(error.throwable, error.message);
        } else {
            warn(error.message);
        }
    }

    public static void warn(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.WARN)) {
            warnImpl(null, StringUtils.format(format, args));
        }
    }

    public static void warn(@Nullable Throwable throwable,
                            @NonNull String format,
                            Object... args) {
        if (isAllowed(LogLevel.WARN)) {
            warnImpl(throwable, StringUtils.format(format, args));
        }
    }

    /**
     * Requires DEBUG to be allowed in addition to WARN.
     */
    public static void warnD(@NonNull Error error) {
        if (isAllowed(LogLevel.DEBUG)) {
            warn(error);
        }
    }

    public static void warnD(@NonNull String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            warn(format, args);
        }
    }

    public static void warnD(@Nullable Throwable throwable,
                             @NonNull String format,
                             Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            warn(throwable, format, args);
        }
    }

    private static void warnImpl(@Nullable Throwable throwable,
                                 @NonNull String message) {
        if (throwable != null) {
            Log.w(Logger.TAG, message, throwable);
        } else {
            Log.w(Logger.TAG, message);
        }
    }
}
