/*
 * Authenticates through the XLogin library using the device ID. Each call initializes XLogin with
 * a login configuration built from the OAuth2 settings, then starts device-ID authentication,
 * whose LoginCallback completes the returned future. The thread pool is unused; an exception
 * thrown while starting completes the future through completeFutureForError instead of
 * propagating.
 */
package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithDeviceId extends IAuthenticatorPrivonorWithOAuth2 {
    private final LoginConfig loginConfig;

    AuthenticatorPrivonorWithDeviceId(Config.Integration.Privonor.Authentication.ForOAuth2 auth) {
        super();
        this.loginConfig = AuthUtilsPrivonor.makeLoginConfig(auth);
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
            Context context,
            ThreadPool threadPool) {

        final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
        try {
            final StartStopWatch sw = new StartStopWatch();

            // Initialization runs on every authenticate call, not once per instance.
            XLogin.init(context, loginConfig);
            sw.stop(false, "Initialized XLogin", Logger::debug);

            XLogin.authenticateViaDeviceId(new LoginCallback(future, "authentication with device ID"), null);
            sw.stop("Started XLogin authentication", Logger::debug);
        } catch (Exception ex) {
            IAuthenticator.completeFutureForError(
                    future,
                    "Failed to authenticate",
                    ex);
        }

        return future;
    }
}
