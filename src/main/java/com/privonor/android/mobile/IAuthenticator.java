package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Obtains the login token for an authentication setting. One instance serves an authenticated
 * state: {@link AuthenticatorWithToken#reauthenticate} asks it whether its token has expired and
 * refreshes or replaces the token through it.
 */
abstract class IAuthenticator {

    public abstract CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
            Context context,
            ThreadPool threadPool);

    public abstract boolean hasAuthTokenExpired(AuthToken authToken);

    /**
     * Empty when the token cannot be refreshed, so a full authentication is needed instead.
     */
    public abstract Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken);

    public abstract CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            AuthRefreshToken authRefreshToken,
            Context context,
            ThreadPool threadPool);

    static void completeFutureForError(
            CompletableFuture<Either<BillingResult, AuthToken>> future,
            String message,
            Exception exception) {
        FutureUtils.completeAsLeft(
                future,
                Error.forThrowable(message, exception).toBillingResult());
    }
}
