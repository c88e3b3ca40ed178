package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.AuthViaDeviceIdCallback;
import com.privonor.android.login.callback.AuthViaSocialTokenCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The authenticators that sign in through XLogin. XLogin holds the token they obtain, with its
 * expiry time and refresh token, so expiry and refresh are answered from XLogin.
 */
abstract class IAuthenticatorPrivonorWithOAuth2 extends IAuthenticator {

    /**
     * Completes the future with XLogin's current token, or with a failure when XLogin holds none.
     */
    static void completeFutureForCurrentAuthToken(CompletableFuture<Either<BillingResult, AuthToken>> future) {
        future.complete(AuthUtilsPrivonor.getCurrentAuthToken().mapLeft(Error::toBillingResult));
    }

    /**
     * Completes the future when an XLogin call ends: with XLogin's current token on success, with
     * the logged failure on error. The action names the call in the messages, e.g. "token refresh".
     */
    static final class LoginCallback implements AuthViaDeviceIdCallback, AuthViaSocialTokenCallback, RefreshTokenCallback {
        private final CompletableFuture<Either<BillingResult, AuthToken>> future;
        private final String action;

        LoginCallback(CompletableFuture<Either<BillingResult, AuthToken>> future, String action) {
            this.future = future;
            this.action = action;
        }

        @Override
        public void onError(Throwable throwable, String errorMessage) {
            final Error error = Error.of(throwable,
                    "Privonor %s has failed ('%s')",
                    action,
                    errorMessage);
            Logger.errorD(error);
            FutureUtils.completeAsLeft(
                    future,
                    error.toBillingResult());
        }

        @Override
        public void onSuccess() {
            Logger.verbose("Privonor %s has completed", action);
            completeFutureForCurrentAuthToken(future);
        }
    }

    @Override
    public boolean hasAuthTokenExpired(AuthToken authToken) {
        // XLogin's expiry is in seconds since the epoch. A token without one never expires.
        final Long expireTime = XLogin.getTokenExpireTime();
        return expireTime != null && expireTime <= System.currentTimeMillis() / 1000L;
    }

    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
        return OptionalUtils.of(XLogin.canRefreshToken(), AuthRefreshToken::new);
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            AuthRefreshToken authRefreshToken,
            Context context,
            ThreadPool threadPool) {

        final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
        try {
            // XLogin refreshes with the refresh token it holds.
            XLogin.refreshToken(new LoginCallback(future, "token refresh"));
        } catch (Exception ex) {
            IAuthenticator.completeFutureForError(
                    future,
                    "Failed to refresh the authentication token",
                    ex);
        }

        return future;
    }
}
