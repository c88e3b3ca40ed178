/*
 * Turns the configured Privonor authentication setting into an authenticator, runs it, and wraps
 * the token it returns together with the authenticator that produced it as a new-token payload. A
 * setting that has no authenticator gives an already completed left, so the caller gets a future
 * in every case.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorFactory {
    /**
     * Makes the authenticator for the setting and authenticates with it. The widget setting has
     * none: the Privonor Login widget needs an activity to open in (see
     * {@link LoginPrivonorWidget}), and the client has only its context.
     */
    static CompletableFuture<Either<BillingResult, AuthPayload.WithNewToken>> authenticate(
            Config.Integration.Privonor.Authentication auth,
            Context context,
            ThreadPool threadPool) {
        // The fold makes one choice per setting, and the widget case gives a FEATURE_NOT_SUPPORTED
        // result instead of an authenticator. Both social settings use the same authenticator
        // class and differ only in their login config: the plain social setting passes a null
        // OAuth2 client ID.
        final Either<BillingResult, IAuthenticator> authenticator = auth.<Either<BillingResult, IAuthenticator>>fold(
                oauth2 -> Either.right(new AuthenticatorPrivonorWithDeviceId(oauth2)),
                jwt -> Either.right(new AuthenticatorPrivonorWithJWT(jwt)),
                autoJwt -> Either.right(new AuthenticatorPrivonorWithAutoJWT(autoJwt)),
                widget -> Either.left(Error
                        .of("Authentication with the Privonor Login widget is not supported by the billing client")
                        .toBillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)),
                socialWithOAuth2 -> Either.right(new AuthenticatorPrivonorWithSocial(
                        AuthUtilsPrivonor.makeLoginConfig(socialWithOAuth2),
                        socialWithOAuth2.getSocialProvider(),
                        socialWithOAuth2.getSocialAccessToken())),
                social -> Either.right(new AuthenticatorPrivonorWithSocial(
                        AuthUtilsPrivonor.makeLoginConfig(social.getLoginUuid(), null),
                        social.getSocialProvider(),
                        social.getSocialAccessToken())));
        // A left becomes a completed future without using the context or the thread pool. A right
        // runs authenticate and keeps that authenticator next to the token it returned.
        return authenticator.fold(
                FutureUtils::completedAsLeft,
                a -> a.authenticate(context, threadPool).thenApply(
                        result -> result.mapRight(
                                token -> AuthPayload.forNewToken(new AuthenticatorWithToken(token, a)))));
    }
}
