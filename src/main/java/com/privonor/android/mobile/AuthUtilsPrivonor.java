package com.privonor.android.mobile;

import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

final class AuthUtilsPrivonor {

    static LoginConfig makeLoginConfig(Config.Integration.Privonor.Authentication.ForOAuth2 auth) {
        return makeLoginConfig(auth.getLoginUuid(), auth.getOAuth2ClientId());
    }

    /**
     * The client ID is null for a login without OAuth2 (the social login of
     * {@link Config.Integration.Privonor.Authentication.ForSocial}).
     */
    static LoginConfig makeLoginConfig(LoginUuid loginUuid, @Nullable OAuth2ClientId oauth2ClientId) {
        return new LoginConfig(loginUuid.value, oauth2ClientId != null ? oauth2ClientId.value : null);
    }

    /**
     * Left when XLogin holds no token.
     */
    static Either<Error, AuthToken> getCurrentAuthToken() {
        return Either.<Error, String>ofNullable(
                XLogin.getToken(),
                () -> Error.forMessage("Privonor Login holds no login token"))
                .mapRight(AuthToken::new);
    }
}
