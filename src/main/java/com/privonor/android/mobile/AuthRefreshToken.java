package com.privonor.android.mobile;

/**
 * Offered by an authenticator whose token can be refreshed. Only the OAuth2 authenticators offer
 * one; XLogin refreshes with the refresh token it holds, so this carries nothing.
 */
final class AuthRefreshToken {
}
