/*
 * Handles the Privonor token variant, which carries an SKU plus optional invoice and original
 * order ids. deflate writes the tag, the SKU and each id that is present under "iid" and "uid" as
 * Base64 JSON. parse reads those keys back, turning a missing or negative id into null. parse does
 * not require a tag, so untagged tokens are accepted as long as they have an SKU.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

final class DecodedPurchaseTokenPrivonor extends DecodedPurchaseToken {
    private static final String JSON_KEY_INVOICE_ID = "iid";

    private static final String JSON_KEY_ORIGINAL_ORDER_ID = "uid";

    private static final UUID VENDOR_UUID = UUID.fromString("ed01a8e0-7bb4-4bec-95c8-a6f2e1bfb961");

    /**
     * Null means absent; deflate leaves out the key for a null id, so a round trip keeps it
     * absent.
     */
    @Nullable
    private final Long invoiceId;

    @Nullable
    private final Long originalOrderId;

    DecodedPurchaseTokenPrivonor(@NonNull final NonEmptyString sku,
                               @Nullable final Long invoiceId,
                               @Nullable final Long originalOrderId) {
        super(sku);
        this.invoiceId = invoiceId;
        this.originalOrderId = originalOrderId;
    }

    /**
     * Null or empty input gives right(empty), and only tag, SKU or format failures give a left
     * Error.
     */
    static Either<Error, Optional<DecodedPurchaseTokenPrivonor>> parse(@Nullable final String deflatedString) {
        return parseJson(deflatedString, VENDOR_UUID, false)
                .mapRight(parsedJsonOpt -> parsedJsonOpt
                        .map(parsedJson -> {
                            // optLong falls back to -1 when the key is missing or not numeric, and
                            // the checks below turn any negative value into null. For example,
                            // "iid": 0 stays 0, while "iid": -5 or no "iid" becomes null.
                            final long invoiceId = parsedJson.getJson().optLong(JSON_KEY_INVOICE_ID, -1L);
                            final long originalOrderId = parsedJson.getJson().optLong(JSON_KEY_ORIGINAL_ORDER_ID, -1L);
                            return new DecodedPurchaseTokenPrivonor(parsedJson.getSku(),
                                    invoiceId >= 0L ? invoiceId : null,
                                    originalOrderId >= 0L ? originalOrderId : null);
                        }));
    }

    @Override
    public Either<Error, String> deflate() {
        // getSku is wrapped again as a NonEmptyString because createJson requires one; an empty
        // SKU becomes a left Error.
        return Either
                .ofOptional(NonEmptyString.of(getSku()), () -> Error.of("SKU is empty"))
                .flatMapRight(sku -> createJson(VENDOR_UUID, sku)
                        .flatMapRight(json -> {
                            try {
                                final Optional<Long> invoiceId = getInvoiceId();
                                if (invoiceId.isPresent()) {
                                    json.put(JSON_KEY_INVOICE_ID, invoiceId.get());
                                }
                                final Optional<Long> originalOrderId = getOriginalOrderId();
                                if (originalOrderId.isPresent()) {
                                    json.put(JSON_KEY_ORIGINAL_ORDER_ID, originalOrderId.get());
                                }
                                // NO_WRAP keeps the output on one line and NO_PADDING drops
                                // trailing '=' characters.
                                return Either.right(Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.NO_PADDING));
                            } catch (final Exception e) {
                                // Logs the fields being encoded before the exception is turned
                                // into a left Error.
                                Logger.errorD(String.format(Locale.getDefault(),
                                        "Failed to deflate purchase token (sku=%s, invoiceId=%s originalOrderId=%s)",
                                        getSku(),
                                        getInvoiceId().map(String::valueOf).orElse("n/a"),
                                        getOriginalOrderId().map(String::valueOf).orElse("n/a")));
                                return Either.left(Error.of(e, "Failed to deflate a purchase token"));
                            }
                        }));
    }

    @NonNull
    @Override
    public Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay() {
        return Optional.empty();
    }

    @Override
    public Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return Optional.of(this);
    }

    public Optional<Long> getInvoiceId() {
        return Optional.ofNullable(invoiceId);
    }

    public Optional<Long> getOriginalOrderId() {
        return Optional.ofNullable(originalOrderId);
    }

    @Override
    public String toString() {
        // Produces text such as "sku=abc, invoiceId=12, originalOrderId=n/a", with "n/a" shown for
        // an absent id.
        return "sku=" + getSku() + ", invoiceId=" +
                getInvoiceId().map(String::valueOf).orElse("n/a") +
                ", originalOrderId=" +
                getOriginalOrderId().map(String::valueOf).orElse("n/a");
    }
}
