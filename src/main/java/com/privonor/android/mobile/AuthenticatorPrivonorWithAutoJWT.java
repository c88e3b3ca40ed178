/*
 * Authenticates by asking the server for a JWT for a device identity that each authenticator
 * instance creates once, either a random UUID or the native device ID depending on configuration.
 * authenticate and refreshAuthToken run the same flow: resolve the identity synchronously, request
 * a JWT on the thread pool's executor, then turn an error into a BillingResult or the JWT into an
 * AuthToken. Because tokens are not reported as expired and no refresh token is offered,
 * AuthenticatorWithToken.reauthenticate keeps the old token for this authenticator.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithAutoJWT extends IAuthenticator {

    private final LoginUuid loginUuid;
    private final boolean forceLogoutExistingJWTs;
    private final IdentityHolder identityHolder;

    AuthenticatorPrivonorWithAutoJWT(Config.Integration.Privonor.Authentication.ForAutoJWT auth) {
        super();
        this.loginUuid = auth.getLoginUuid();
        this.forceLogoutExistingJWTs = auth.isForceLogoutExistingJWTs();
        this.identityHolder = new IdentityHolder(auth.getDeviceIdGenerationMethod());
    }

    private CompletableFuture<Either<BillingResult, AuthToken>> authenticateImpl(
            Context context,
            ThreadPool threadPool) {
        // A failed identity stays on the left, so no request is sent, and mapBoth then turns it
        // into a BillingResult just like a server error.
        return FutureUtils.flatMapRight(
                CompletableFuture.completedFuture(
                        identityHolder
                                .getIdentity(context)),
                identity -> Server.requestJWTAsync(
                        identity,
                        loginUuid,
                        forceLogoutExistingJWTs,
                        null,
                        threadPool.getExecutorService()),
                threadPool.getExecutorService())
                .thenApplyAsync(
                        result -> result.mapBoth(
                                Error::toBillingResult,
                                jwt -> jwt.toAuthToken()),
                        threadPool.getExecutorService());
    }

    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
            Context context,
            ThreadPool threadPool) {
        return authenticateImpl(context, threadPool);
    }

    @Override
    public boolean hasAuthTokenExpired(AuthToken authToken) {
        // Tokens are never treated as expired
        return false;
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            AuthRefreshToken authRefreshToken,
            Context context,
            ThreadPool threadPool) {
        return authenticateImpl(context, threadPool);
    }

    private static final class IdentityHolder {
        private final Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod method;
        /**
         * Volatile so that the unsynchronized first read in getIdentity sees an identity published
         * by another thread.
         */
        private volatile RequestJWTIdentity identity;

        public IdentityHolder(Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod method) {
            this.method = method;
        }

        private static Either<Error, RequestJWTIdentity> createIdentity(
                Context context,
                Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod method) {
            switch (method) {
                case RANDOM_UUID:
                    return RequestJWTIdentity.withUuid();
                case NATIVE_DEVICE_ID:
                    return RequestJWTIdentity.withDeviceId(context);
                default:
                    return Either.left(Error.forMessage("Unknown JWT method: " + method));
            }
        }

        /**
         * Double-checked locking: the common path reads without the lock, and the locked recheck
         * stops two first callers from creating two identities, such as two different random
         * UUIDs.
         */
        public Either<Error, RequestJWTIdentity> getIdentity(Context context) {
            RequestJWTIdentity identity = this.identity;
            if (identity != null) {
                return Either.right(identity);
            }
            synchronized (this) {
                identity = this.identity;
                if (identity != null) {
                    return Either.right(identity);
                }
                Logger.debug("AutoJWT method: " + method);
                final Either<Error, RequestJWTIdentity> result = createIdentity(context, method);
                // A failed creation leaves the cache null, so the next call tries again instead of
                // repeating the stored error.
                this.identity = result.getRightOr((RequestJWTIdentity) null);
                return result;
            }
        }
    }

}
