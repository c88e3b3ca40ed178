package com.privonor.android.mobile;

/**
 * The outcome of a successful (re)authentication. A {@link WithNewToken} carries a token that has
 * just been obtained, so the Privonor modules are initialized with it; a {@link WithOldToken}
 * carries the token that was kept.
 */
abstract class AuthPayload {
    public final AuthenticatorWithToken authenticatorWithToken;

    private AuthPayload(AuthenticatorWithToken authenticatorWithToken) {
        this.authenticatorWithToken = authenticatorWithToken;
    }

    static WithNewToken forNewToken(AuthenticatorWithToken authenticatorWithToken) {
        return new WithNewToken(authenticatorWithToken);
    }

    static AuthPayload forOldToken(AuthenticatorWithToken authenticatorWithToken) {
        return new WithOldToken(authenticatorWithToken);
    }

    static final class WithNewToken extends AuthPayload {
        private WithNewToken(AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }

    static final class WithOldToken extends AuthPayload {
        private WithOldToken(AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }
}
