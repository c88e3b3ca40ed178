/*
 * Stand-in for the maker's sign-in module (Privonor Login): the configuration XLogin is
 * initialized with, the login UUID and the OAuth2 client ID.
 */
package com.privonor.android.login;

import androidx.annotation.Nullable;

public final class LoginConfig {
    final String loginUuid;
    /** Null for a login without OAuth2, which gets no refresh token. */
    final String oauth2ClientId;

    public LoginConfig(String loginUuid, @Nullable String oauth2ClientId) {
        this.loginUuid = loginUuid;
        this.oauth2ClientId = oauth2ClientId;
    }
}
