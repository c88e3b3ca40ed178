/*
 * Encodes and decodes purchase tokens as Base64 text of a JSON object holding an SKU and a vendor
 * tag UUID; each subclass adds its own fields and picks its own tag. Parsing goes through
 * parseJson, which decodes, checks the tag against the caller's expected UUID and requires a
 * non-empty SKU. It hands back a ParsedJson so the subclass can read its extra keys from the same
 * object. Encoding starts from createJson and the subclass adds fields to it before deflating. The
 * two factory methods build the two subtypes directly.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A purchase token is one of two subtypes, told apart by the UUID stored under the tag key.
 * asGooglePlay and asPrivonor let callers branch without a cast.
 */
abstract class DecodedPurchaseToken {
    /**
     * JSON keys shared by both subtypes; the subclasses' parse and deflate depend on these exact
     * strings.
     */
    private static final String JSON_KEY_SKU = "sku";
    private static final String JSON_KEY_VENDOR_UUID = "tag";

    @NonNull
    private final String sku;

    /**
     * Keeps the unwrapped string, so getSku returns a plain String while construction still
     * demands a NonEmptyString.
     */
    protected DecodedPurchaseToken(@NonNull final NonEmptyString skuString) {
        sku = skuString.getString();
    }

    /**
     * Builds the base object that deflate extends; any exception thrown by JSONObject.put is
     * returned as a left Error instead of being thrown.
     */
    static Either<Error, JSONObject> createJson(@NonNull final UUID vendorUuid, @NonNull final NonEmptyString skuString) {
        try {
            final JSONObject json = new JSONObject()
                    .put(JSON_KEY_VENDOR_UUID, vendorUuid.toString())
                    .put(JSON_KEY_SKU, skuString.getString());
            return Either.right(json);
        } catch (final Exception e) {
            return Either.left(Error.of(e, "Failed to create a purchase token JSON"));
        }
    }

    public static DecodedPurchaseTokenGooglePlay forGooglePlay(@NonNull final NonEmptyString sku,
                                                               @NonNull final NonEmptyString payload) {
        return new DecodedPurchaseTokenGooglePlay(sku, payload);
    }

    public static DecodedPurchaseTokenPrivonor forPrivonor(@NonNull final NonEmptyString sku, @Nullable final Long invoiceId, @Nullable final Long originalOrderId) {
        return new DecodedPurchaseTokenPrivonor(sku, invoiceId, originalOrderId);
    }

    abstract public Either<Error, String> deflate();

    abstract public Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay();

    abstract public Optional<DecodedPurchaseTokenPrivonor> asPrivonor();

    /**
     * A null or empty input gives right(empty) rather than an error, so each caller decides
     * whether an absent token is acceptable.
     */
    static Either<Error, Optional<ParsedJson>> parseJson(@Nullable final String deflatedString,
                                                         @NonNull final UUID expectedVendorUuid,
                                                         final boolean vendorUuidRequired) {
        return OptionalUtils.fold(NonEmptyString.of(deflatedString),
                deflatedStringNe -> {
                    try {
                        final String decoded = new String(Base64.decode(deflatedStringNe.getString(), Base64.DEFAULT), StandardCharsets.UTF_8);
                        final JSONObject json = new JSONObject(decoded);
                        // The inner fold yields an Optional error, where empty means the tag check
                        // passed; only then is the SKU checked. For example, a matching tag with
                        // "sku" set to "" still fails with the missing-SKU error.
                        return OptionalUtils.fold(OptionalUtils
                                .fold(NonEmptyString.of(json.optString(JSON_KEY_VENDOR_UUID, ""))
                                                .map(tag -> UUID.fromString(tag.getString())),
                                        uuid -> {
                                            if (uuid.equals(expectedVendorUuid))
                                                return Optional.empty();
                                            else
                                                return Optional.of(Error.forMessage("Purchase token has a wrong tag"));
                                        },
                                        () -> {
                                            // A missing or empty tag is accepted only when the
                                            // caller does not require it.
                                            if (vendorUuidRequired) {
                                                return Optional.of(Error.forMessage("Purchase token tag is missing"));
                                            }
                                            return Optional.empty();
                                        }),
                                error -> Either.left(error),
                                        () -> OptionalUtils
                                                .fold(NonEmptyString.of(json.optString(JSON_KEY_SKU, "")),
                                                        sku -> Either.right(Optional.of(new ParsedJson(sku, json))),
                                                        () -> Either.left(Error.forMessage("Purchase token doesn't have an SKU value"))));
                    } catch (final Exception e) {
                        // Also catches malformed Base64 and JSON that is not an object, so every
                        // bad input ends up as a left Error.
                        return Either.left(Error.forThrowable("Failed to parse decoded purchase token JSON", e));
                    }
                },
                () -> Either.right(Optional.empty()));
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    /**
     * Holds the already checked SKU together with the whole JSON object, so subclass parsers can
     * read further keys without decoding again; the private constructor lets only the enclosing
     * class create one.
     */
    protected static final class ParsedJson {
        @NonNull
        private final NonEmptyString sku;
        @NonNull
        private final JSONObject json;

        private ParsedJson(@NonNull final NonEmptyString sku, @NonNull final JSONObject json) {
            this.sku = sku;
            this.json = json;
        }

        @NonNull
        public JSONObject getJson() {
            return json;
        }

        @NonNull
        NonEmptyString getSku() {
            return this.sku;
        }
    }
}
