/*
 * Signs in through XLogin with the access token of a social network and reports the outcome
 * through a future. XLogin is initialized and the sign-in request is started on the calling
 * thread. The future is handed to LoginCallback together with a description of the operation.
 */
package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

import java.util.concurrent.CompletableFuture;

/**
 * Signs in with the access token of a social network, for
 * {@link Config.Integration.Privonor.Authentication.ForSocial} and
 * {@link Config.Integration.Privonor.Authentication.ForSocialWithOAuth2}.
 */
final class AuthenticatorPrivonorWithSocial extends IAuthenticatorPrivonorWithOAuth2 {
    /**
     * The login config, provider and token are fixed when the object is built, so every call to
     * authenticate signs in with the same social token.
     */
    private final LoginConfig loginConfig;
    private final LoginUtils.SocialProvider socialProvider;
    private final String socialAccessToken;

    AuthenticatorPrivonorWithSocial(LoginConfig loginConfig,
                                    LoginUtils.SocialProvider socialProvider,
                                    String socialAccessToken) {
        super();
        this.loginConfig = loginConfig;
        this.socialProvider = socialProvider;
        this.socialAccessToken = socialAccessToken;
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
            Context context,
            ThreadPool threadPool) {

        // The future is created before the try so that an exception thrown by init or by the
        // sign-in call is reported through this same future instead of escaping to the caller.
        final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
        try {
            // As with the device ID, XLogin is initialized again on every attempt.
            XLogin.init(context, loginConfig);

            // XLogin receives the provider's enum constant name, so renaming a constant changes
            // the string that is sent.
            XLogin.authenticateViaSocialToken(socialProvider.name(), socialAccessToken,
                    new LoginCallback(future, "authentication with " + socialProvider));
        } catch (Exception ex) {
            IAuthenticator.completeFutureForError(
                    future,
                    "Failed to authenticate",
                    ex);
        }

        return future;
    }
}
