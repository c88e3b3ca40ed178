package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithJWT extends IAuthenticator {

    /**
     * stateLock guards the switch from queuedJWT to currentJWT, in both the refresher callback and
     * authenticateImpl.
     */
    private final Object stateLock = new Object();
    private volatile JWT queuedJWT = null;
    private JWT currentJWT;
    private final JWTRefresher refresher;

    AuthenticatorPrivonorWithJWT(Config.Integration.Privonor.Authentication.ForJWT auth) {
        super();
        this.currentJWT = auth.getJwt();
        this.refresher = auth.getRefresher();
        if (refresher != null) {
            // Register hook to promote next JWT
            refresher.getSink().setCallback(
                    queuedJWT -> {
                        synchronized (stateLock) {
                            // A pushed JWT with the same token as the current one is ignored, so
                            // it does not trigger a needless re-authentication.
                            final boolean tokensDiffer = currentJWT == null || !currentJWT.getToken()
                                    .equals(queuedJWT.getToken());
                            if (tokensDiffer) {
                                // Save them for future use
                                this.queuedJWT = queuedJWT;
                            }
                        }
                    });
        }
    }

    private CompletableFuture<Either<BillingResult, AuthToken>> authenticateImpl() {
        synchronized (stateLock) {
            // The queued JWT is promoted only here. A refreshed token takes effect on the next
            // authenticate, which reauthenticate triggers because hasAuthTokenExpired reports
            // true.
            if (queuedJWT != null) {
                currentJWT = queuedJWT;
                queuedJWT = null;
                Logger.debug("[AuthenticatorPrivonorWithJWT] Switched to a new JWT token");
            }
            // Without a JWT this authentication fails and the next one makes a new authenticator,
            // so a JWT pushed meanwhile is left in the refresher's sink for that one.
            if (currentJWT == null && refresher != null) refresher.getSink().setCallback(null);
        }
        return CompletableFuture.completedFuture(
                Either.ofNullable(
                        currentJWT,
                        () -> Error
                                .of("JWT required for authentication is missing")
                                .toBillingResult()
                ).mapRight(JWT::toAuthToken));
    }

    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
        // Refresh is never offered, so reauthenticate goes straight to authenticate, where a
        // queued JWT is picked up.
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
            Context context,
            ThreadPool threadPool) {
        return authenticateImpl();
    }

    @Override
    public boolean hasAuthTokenExpired(AuthToken authToken) {
        // Token expiration is disregarded; instead, we only check against a newer one:
        // if it's present, the authentication token must be swapped
        return queuedJWT != null;
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            AuthRefreshToken authRefreshToken,
            Context context,
            ThreadPool threadPool) {
        return FutureUtils.completedAsLeft(
                Error
                        .of("Refreshing JWT token is not supported")
                        .toBillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
        );
    }
}
