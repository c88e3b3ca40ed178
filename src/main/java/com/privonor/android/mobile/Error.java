package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * {@link Error} represents a class to wrap standard errors, which can be transfered to the caller
 * as a result of an asynchronous function.
 */
public final class Error {
    /**
     * The error message
     */
    @NonNull
    public String message;

    /**
     * The throwable that caused the error
     */
    @Nullable
    public Throwable throwable;

    /**
     * Basical constructor
     * @param message   - The error message.
     * @param throwable - The stack trace and/or exception that caused the error.
     */
    public Error(@NonNull String message, @Nullable Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * Constructor that sets the message, with no stack and/or exception.
     * @param message - The message
     * @return The {@link Error}
     */
    @NonNull
    public static Error forMessage(@NonNull String message) {
        return new Error(message, null);
    }

    /**
     * Constructor that sets the error message to indicate that a feature is not yet implemented.
     * @return The {@link Error}
     */
    @NonNull
    public static Error forNotImplemented() {
        return NotImplementedInstanceHolder.instance;
    }

    /**
     * Constructor that sets the message, along with a stack and/or exception.
     * @param message   - The message
     * @param throwable - The stack
     * @return The {@link Error}
     */
    @NonNull
    @SuppressWarnings("SameParameterValue")
    public static Error forThrowable(@NonNull String message, @Nullable Throwable throwable) {
        return new Error(message, throwable);
    }

    /**
     * Shorthand to create a formatted message
     * @param fmt  - The format
     * @param args - The format arguments
     * @return The resulting {@link Error}
     */
    @NonNull
    public static Error of(@NonNull String fmt, @NonNull Object...args) {
        return forMessage(StringUtils.format(fmt, args));
    }

    /**
     * Shorthand to create an {@link Error} whose message is a throwable
     * @param throwable - The throwable
     * @return The resulting {@link Error}
     */
    @NonNull
    public static Error of(@NonNull Throwable throwable) {
        // The throwable is not kept. Its toString becomes the message, so toString adds no suffix.
        return forMessage(throwable.toString());
    }

    /**
     * Shorthand to create a formatted message, with an associated exception
     * @param throwable - The exception
     * @param fmt       - The format
     * @param args      - The format arguments
     * @return The resulting {@link Error}
     */
    @NonNull
    @SuppressWarnings("SameParameterValue")
    public static Error of(@NonNull Throwable throwable, @NonNull String fmt, @NonNull Object...args) {
        return forThrowable(StringUtils.format(fmt, args), throwable);
    }

    /**
     * Wrapper around {@link Error#toBillingResult(int)}.
     * Automatically assigns 6 as the response code.
     * @return The resulting {@link BillingResult}
     */
    @NonNull
    public BillingResult toBillingResult() {
        // Call toBillingResult(int) for any code other than 6.
        return toBillingResult(BillingClient.BillingResponseCode.ERROR);
    }

    /**
     * Create a {@link BillingResult} from this error
     * @param responseCode - The response code for the associated result
     * @return The resulting {@link BillingResult}
     */
    @NonNull
    public BillingResult toBillingResult(@BillingClient.BillingResponseCode int responseCode) {
        // The debug message comes from toString, so it includes the throwable's message when there
        // is one.
        return BillingResult.create(responseCode, this.toString());
    }

    @NonNull
    @Override
    public String toString() {
        // Only the throwable's message is appended, not its stack trace. A null message yields "
        // (null)". E.g. message "Load failed" with cause message "timeout" gives "Load failed
        // (timeout)".
        String stackTrace = throwable != null
                ? " (" + throwable.getMessage() + ")"
                : "";

        return StringUtils.format("%s%s", message, stackTrace);
    }

    /**
     * Prepend the error message with a string
     * @param prefix - The prefix
     * @return A new {@link Error} instance
     */
    @NonNull
    public Error withPrefix(@NonNull String prefix) {
        // No separator is added, so the prefix must carry its own: "Store: " with "timeout" gives
        // "Store: timeout". The same throwable reference is kept.
        return new Error(prefix + this.message, this.throwable);
    }

    /**
     * Instance holder for a predefined single not implemented error
     */
    private static final class NotImplementedInstanceHolder {
        /**
         * Created by class initialisation on the first forNotImplemented call. All callers share
         * this object, so assigning its public fields changes it for every holder.
         */
        public static final Error instance = Error.forMessage("Not implemented");
    }
}
