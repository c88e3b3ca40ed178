package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * A JSON Web Token issued for the end-user, used as the login token.
 */
public final class JWT {
    private final String token;

    private JWT(@NonNull String token) {
        this.token = token;
    }

    /**
     * @param token the encoded token.
     * @return      the JWT holding the token.
     */
    @NonNull
    public static JWT of(@NonNull String token) {
        return new JWT(token);
    }

    @NonNull
    public String getToken() {
        return token;
    }

    AuthToken toAuthToken() {
        return new AuthToken(token);
    }
}
