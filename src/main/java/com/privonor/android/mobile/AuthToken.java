package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The login bearer token of the end-user, as issued by Privonor Login (a JWT or an OAuth2 access
 * token). It is immutable.
 */
public final class AuthToken {
    private final String token;

    AuthToken(@NonNull String token) {
        this.token = token;
    }

    @NonNull
    public String getToken() {
        return token;
    }
}
