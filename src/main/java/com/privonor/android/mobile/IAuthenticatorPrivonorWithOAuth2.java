package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.XLogin;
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

    @Override
    public boolean hasAuthTokenExpired(AuthToken authToken) {
        // XLogin's expiry is in seconds since the epoch. A token without one never expires.
        final Long expireTime = XLogin.getTokenExpireTime();
        return expireTime != null && expireTime <= System.currentTimeMillis() / 1000L;
    }

    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
        return OptionalUtils.of(
                XLogin.canRefreshToken(),
                () -> new AuthRefreshToken(XLogin.getRefreshToken()));
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            AuthRefreshToken authRefreshToken,
            Context context,
            ThreadPool threadPool) {

        final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
        try {
            // XLogin refreshes with the refresh token it holds, which is the one offered.
            XLogin.refreshToken(new RefreshTokenCallback() {
                @Override
                public void onError(Throwable throwable, String errorMessage) {
                    final Error error = Error.of(throwable,
                            "Privonor token refresh has failed ('%s')",
                            errorMessage);
                    Logger.errorD(error);
                    FutureUtils.completeAsLeft(
                            future,
                            error.toBillingResult());
                }

                @Override
                public void onSuccess() {
                    Logger.verbose("Privonor token refresh has completed");
                    completeFutureForCurrentAuthToken(future);
                }
            });
        } catch (Exception ex) {
            IAuthenticator.completeFutureForError(
                    future,
                    "Failed to refresh the authentication token",
                    ex);
        }

        return future;
    }
}
