package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The unique identifier of an OAuth2 client of Privonor Login.
 */
public final class OAuth2ClientId {
    final String value;

    private OAuth2ClientId(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public static OAuth2ClientId of(@NonNull String value) {
        return new OAuth2ClientId(value);
    }
}
