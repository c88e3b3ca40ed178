/*
 * Pairs an authentication token with the authenticator that produced it and decides, on
 * reauthentication, whether to keep, refresh or replace the token. When the token has not expired,
 * the same pair comes back as an old-token payload. Otherwise a refresh is tried if the
 * authenticator offers a refresh token, with a full authentication as fallback when that refresh
 * fails or none is offered. A new token becomes a new pair with the same authenticator, while a
 * failure's BillingResult is returned on the left.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

final class AuthenticatorWithToken {
    public final AuthToken authToken;
    private final IAuthenticator authenticator;

    public AuthenticatorWithToken(
            AuthToken authToken,
            IAuthenticator authenticator) {
        this.authToken = authToken;
        this.authenticator = authenticator;
    }

    private AuthenticatorWithToken withAuthToken(AuthToken authToken) {
        return new AuthenticatorWithToken(authToken, authenticator);
    }

    public CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(
            Context context,
            ThreadPool threadPool) {
        if (!authenticator.hasAuthTokenExpired(authToken)) {
            // Nothing to do
            return FutureUtils.completedAsRight(
                    AuthPayload.forOldToken(this));
        }
        final ExecutorService executorService = threadPool.getExecutorService();
        // Continuations for the fallback and for wrapping the new token run on the pool's
        // executor. A failed full authentication after a failed refresh is returned as is, with no
        // further attempt.
        return FutureUtils.mapRight(
                OptionalUtils.fold(
                        authenticator.allowsAuthTokenRefresh(authToken),
                        authRefreshToken -> FutureUtils.flatMapLeft(
                                authenticator.refreshAuthToken(
                                        authRefreshToken,
                                        context,
                                        threadPool),
                                refreshError -> {
                                    Logger.debug(
                                            "Failed to refresh authentication token, will try a fully-fledged authentication flow instead.\n" +
                                                    refreshError.toString());
                                    return authenticator.authenticate(
                                            context,
                                            threadPool);
                                },
                                executorService),
                        () -> {
                            Logger.debug(
                                    "Authenticator (%s) doesn't support token refreshing, will try a fully-fledged authentication flow instead.",
                                    authenticator.getClass().getSimpleName());
                            return authenticator.authenticate(
                                    context,
                                    threadPool);
                        }),
                newAuthToken -> AuthPayload.forNewToken(withAuthToken(newAuthToken)),
                executorService);
    }
}
