package com.privonor.android.mobile;

import java.util.List;
import java.util.Locale;

/**
 * Immutable pairing of a response code and a debug message. The constructor is private, so every
 * instance comes from the Builder, directly or through the create overloads.
 */
public final class BillingResult {
    private static final List<Integer> RECOVERABLE_RESPONSE_CODES = List.of(
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.NETWORK_ERROR
    );
    private static final List<Integer> SUCCESSFUL_RESPONSE_CODES = List.of(
            BillingClient.BillingResponseCode.OK
    );
    private final String debugMessage;
    @BillingClient.BillingResponseCode
    private final int responseCode;

    private BillingResult(@BillingClient.BillingResponseCode int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /**
     * @param responseCode The {@link BillingClient.BillingResponseCode} succeeding/preceding the creation of this instance.
     * @param debugMessage The debug message.
     * @return New instance associated with {@code responseCode} and {@code debugMessage} argument values.
     */
    public static BillingResult create(@BillingClient.BillingResponseCode int responseCode, String debugMessage) {
        // Both values pass through the Builder, so a null debugMessage here is stored as null
        // rather than the Builder's empty default.
        return BillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    /**
     * @param responseCode The {@link BillingClient.BillingResponseCode} succeeding/preceding the creation of this instance.
     * @param debugMessage The base debug message.
     * @param throwable    An optional {@link Throwable} to include in the description of {@code debugMessage}.
     * @return New instance associated with {@code responseCode}, a debug message derived from {@code debugMessage} and if present, {@code throwable}.
     */
    public static BillingResult create(@BillingClient.BillingResponseCode int responseCode, String debugMessage, Throwable throwable) {
        // A null throwable adds nothing, so the message stays as given. Otherwise the throwable's
        // text follows a colon and newline, e.g. "Query failed" plus an exception gives "Query
        // failed:\n" and then the exception text. A null debugMessage is formatted as the text
        // "null".
        return create(
                responseCode,
                String.format(
                        "%s%s",
                        debugMessage,
                        throwable != null ? ":\n" + throwable : ""
                )
        );
    }

    /**
     * Variable width arguments variant of {@link BillingResult#create(int, String)} where the debug message is formatted by invoking {@link String#format(java.util.Locale, String, Object...)}.
     *
     * @param responseCode The {@link BillingClient.BillingResponseCode} succeeding/preceding the creation of this instance.
     * @param debugMessage The debug message.
     * @param formatArgs   Formatting arguments, if any.
     * @return New instance associated with {@code responseCode} and {@code debugMessage} argument values, and {@code formatArgs} being used for formatting purposes.
     */
    public static BillingResult create(@BillingClient.BillingResponseCode int responseCode, String debugMessage, Object... formatArgs) {
        // Formatting uses the device default locale, so numbers can render differently per device.
        // A stray % in debugMessage without a matching argument makes String.format throw. A call
        // whose third argument is a Throwable binds to the Throwable overload, not to this one.
        return create(responseCode, String.format(Locale.getDefault(), debugMessage, formatArgs));
    }

    static BillingResult forWrongState(String billingInterfaceName, String methodName, IBillingConnectionState wrongState) {
        return create(
                BillingClient.BillingResponseCode.ERROR,
                MiscUtils.buildWrongConnectionStateErrorMessage(
                        billingInterfaceName + ": Failed due to the",
                        methodName,
                        wrongState));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return This instance's debug message.
     */
    public String getDebugMessage() {
        return this.debugMessage;
    }

    /**
     * @return This instance's response code.
     */
    @BillingClient.BillingResponseCode
    public int getResponseCode() {
        return this.responseCode;
    }

    public boolean isAnyOf(List<Integer> responseCodes) {
        // Each Integer is unboxed and compared by value with the int code, so matching does not
        // depend on boxed identity. A null element in the list throws when unboxed.
        return responseCodes.stream().anyMatch((code) -> code == getResponseCode());
    }

    public boolean isRecoverable() {
        return !isSuccessful();
    }

    /**
     * @return Whether or not the response code for {@code this} object is a successful one.
     */
    public boolean isSuccessful() {
        // Only code 0 counts as success.
        return isAnyOf(SUCCESSFUL_RESPONSE_CODES);
    }

    @Override
    public String toString() {
        return "Response Code: " + ResponseCode.fromResponseCode(responseCode).toString() + ", Debug Message: " + debugMessage;
    }

    public static final class Builder {
        /**
         * The empty default means a builder without setDebugMessage never produces a null message.
         * An unset responseCode stays 0, which isSuccessful treats as success.
         */
        private String debugMessage = "";
        @BillingClient.BillingResponseCode
        private int responseCode;

        private Builder() {
        }

        public BillingResult build() {
            return new BillingResult(responseCode, debugMessage);
        }

        public Builder setDebugMessage(String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        /**
         * @param responseCode Response code. Used as a value for the instance that would be created.
         * @return This instance.
         */
        public Builder setResponseCode(@BillingClient.BillingResponseCode int responseCode) {
            this.responseCode = responseCode;
            return this;
        }
    }
}
