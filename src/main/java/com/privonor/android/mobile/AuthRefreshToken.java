package com.privonor.android.mobile;

/**
 * The credential an authenticator offers for refreshing its token. Only the OAuth2 authenticators
 * offer one: XLogin's refresh token.
 */
final class AuthRefreshToken {
    private final String refreshToken;

    AuthRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
