/*
 * Handles the Google Play token variant, which parse accepts only when it carries this class's
 * tag, an SKU and a non-empty "payload" string. Unlike the Privonor variant, an empty input is
 * returned as an error rather than as an empty result.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.UUID;

final class DecodedPurchaseTokenGooglePlay extends DecodedPurchaseToken {
    /**
     * Tag that parse requires in every Google Play token.
     */
    private static final UUID VENDOR_UUID = UUID.fromString("15262551-5355-4b41-b3b5-8ffeb8ccc254");

    @NonNull
    private final String payload;

    DecodedPurchaseTokenGooglePlay(@NonNull final NonEmptyString sku, @NonNull final NonEmptyString payload) {
        super(sku);
        this.payload = payload.getString();
    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    static Either<Error, DecodedPurchaseTokenGooglePlay> parse(@NonNull final String deflatedString) {
        // Passing true makes a missing tag an error, not just a mismatched one.
        return parseJson(deflatedString, VENDOR_UUID, true)
                .flatMapRight(parsedJsonOpt -> OptionalUtils
                        .fold(parsedJsonOpt,
                                parsedJson -> OptionalUtils
                                        .fold(NonEmptyString.of(parsedJson.getJson().optString("payload", "")),
                                                payload -> Either.right(new DecodedPurchaseTokenGooglePlay(parsedJson.getSku(), payload)),
                                                () -> Either.left(Error.of("Purchase token is missing the payload value"))),
                                () -> Either.left(Error.of("Purchase token cannot be empty"))));
    }

    @Override
    public Either<Error, String> deflate() {
        return Either.left(Error.forMessage("Not implemented"));
    }

    @Override
    public Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay() {
        return Optional.of(this);
    }

    @Override
    public Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return Optional.empty();
    }
}
