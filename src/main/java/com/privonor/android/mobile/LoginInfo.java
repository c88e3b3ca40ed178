package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.Optional;

/**
 * The login information of the end-user given by {@link LoginPrivonorWidget}: the token, and the
 * refresh token and expiry time when Privonor Login gave them.
 */
public final class LoginInfo {
    private final AuthToken token;
    private final String refreshToken;
    private final Date tokenExpiryTime;

    LoginInfo(@NonNull AuthToken token, @Nullable String refreshToken, @Nullable Date tokenExpiryTime) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.tokenExpiryTime = tokenExpiryTime;
    }

    @NonNull
    public AuthToken getToken() {
        return token;
    }

    @NonNull
    public Optional<String> getRefreshToken() {
        return Optional.ofNullable(refreshToken);
    }

    @NonNull
    public Optional<Date> getTokenExpiryTime() {
        return Optional.ofNullable(tokenExpiryTime);
    }
}
