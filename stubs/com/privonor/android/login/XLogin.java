/*
 * Stand-in for the maker's sign-in module (Privonor Login), its facade XLogin: it signs the
 * end-user in with the device ID, a social network's access token or the login widget, issues
 * JWTs, refreshes the login token, and holds the current token with its refresh token and expiry.
 * Tokens are issued on the shared ServiceState. A user is named after the login UUID and what
 * signed in (the device ID, the social token, the widget's account), so the device-ID login and
 * a JWT for the same device stand for the same user. Only an OAuth2 client (a config with a
 * client ID) gets a refresh token.
 */
package com.privonor.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.privonor.android.login.callback.AuthViaDeviceIdCallback;
import com.privonor.android.login.callback.AuthViaSocialTokenCallback;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;
import com.privonor.android.login.ui.ActivityLoginWidget;
import com.privonor.android.store.ServiceState;

public final class XLogin {
    private static final long TOKEN_LIFETIME_SECONDS = 3600L;
    private static final long REFRESH_TOKEN_LIFETIME_SECONDS = 30L * 24L * 3600L;
    /** Within the lower 16 bits that an AppCompat activity allows for a request code. */
    private static final int RC_LOGIN_WIDGET = 0x4C57;

    private static volatile Context context;
    private static volatile LoginConfig config;
    // The current token data. A new init keeps it, as a persisted login would be kept.
    private static String token;
    private static String refreshToken;
    private static Long tokenExpireTime;

    private XLogin() {
    }

    public static synchronized void init(Context context, LoginConfig config) {
        XLogin.context = context.getApplicationContext();
        XLogin.config = config;
    }

    /** The payload is not used by the stand-in. */
    public static void authenticateViaDeviceId(AuthViaDeviceIdCallback callback, @Nullable String payload) {
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            callback.onError(new IllegalStateException("The device ID is not available"), "No device ID");
            return;
        }
        signIn(userOf(config.loginUuid, "device:" + deviceId));
        callback.onSuccess();
    }

    /** The stand-in takes the social access token for the social account itself. */
    public static void authenticateViaSocialToken(String socialProvider,
                                                  String socialAccessToken,
                                                  AuthViaSocialTokenCallback callback) {
        if (socialAccessToken == null || socialAccessToken.isEmpty()) {
            callback.onError(new IllegalArgumentException("The social access token is empty"), "No social access token");
            return;
        }
        signIn(userOf(config.loginUuid, "social:" + socialProvider + ":" + socialAccessToken));
        callback.onSuccess();
    }

    /**
     * Issues a JWT for the device under the login UUID; it does not change the current token.
     * With forceLogoutExistingJWTs every token issued before to that user is closed. The payload
     * is not used by the stand-in.
     */
    public static String requestJWT(String deviceId,
                                    String loginUuid,
                                    boolean forceLogoutExistingJWTs,
                                    @Nullable String payload) {
        final String user = userOf(loginUuid, "device:" + deviceId);
        if (forceLogoutExistingJWTs) {
            ServiceState.revokeTokens(user);
        }
        return ServiceState.issueToken(user, TOKEN_LIFETIME_SECONDS);
    }

    public static synchronized boolean canRefreshToken() {
        return refreshToken != null && !refreshToken.isEmpty();
    }

    @Nullable
    public static synchronized String getRefreshToken() {
        return refreshToken;
    }

    /** Seconds since the epoch, or null. */
    @Nullable
    public static synchronized Long getTokenExpireTime() {
        return tokenExpireTime;
    }

    /** The current login token, or null. */
    @Nullable
    public static synchronized String getToken() {
        return token;
    }

    public static synchronized void setTokenData(String token, String refreshToken, long expirySeconds) {
        XLogin.token = token;
        XLogin.refreshToken = refreshToken;
        XLogin.tokenExpireTime = expirySeconds;
    }

    /** Issues a new token for the user of the refresh token held. */
    public static void refreshToken(RefreshTokenCallback callback) {
        final boolean refreshed;
        synchronized (XLogin.class) {
            // The service does not know (expiryOf is null) a refresh token that it did not issue,
            // and gives no user (userOf is null) for one that expired or was closed.
            final String user = refreshToken != null && ServiceState.expiryOf(refreshToken) != null
                    ? ServiceState.userOf(refreshToken)
                    : null;
            refreshed = user != null;
            if (refreshed) {
                token = ServiceState.issueToken(user, TOKEN_LIFETIME_SECONDS);
                tokenExpireTime = ServiceState.expiryOf(token);
            }
        }
        if (refreshed) {
            callback.onSuccess();
        } else {
            callback.onError(new IllegalStateException("The refresh token is not valid"), "Invalid refresh token");
        }
    }

    /** The stand-in widget shows nothing, so the locale is not used. */
    public static void startAuthWithPrivonorWidget(Activity activity,
                                                   StartPrivonorWidgetAuthCallback callback,
                                                   @Nullable String locale) {
        try {
            activity.startActivityForResult(new Intent(activity, ActivityLoginWidget.class), RC_LOGIN_WIDGET);
        } catch (Exception e) {
            callback.onError(e, "The login widget cannot be opened");
            return;
        }
        callback.onAuthStarted();
    }

    public static void finishAuthWithPrivonorWidget(Activity activity,
                                                    int requestCode,
                                                    int resultCode,
                                                    @Nullable Intent data,
                                                    FinishPrivonorWidgetAuthCallback callback) {
        if (requestCode != RC_LOGIN_WIDGET) {
            callback.onAuthError(new IllegalArgumentException("Request code " + requestCode), "Not a result of the login widget");
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onAuthCancelled();
            return;
        }
        final String account = data != null ? data.getStringExtra(ActivityLoginWidget.EXTRA_ACCOUNT) : null;
        if (resultCode != Activity.RESULT_OK || account == null) {
            callback.onAuthError(new IllegalStateException("Result code " + resultCode), "The login widget signed no account in");
            return;
        }
        signIn(userOf(config.loginUuid, "widget:" + account));
        callback.onAuthSuccess();
    }

    private static String userOf(String loginUuid, String subject) {
        return loginUuid + "/" + subject;
    }

    private static synchronized void signIn(String user) {
        token = ServiceState.issueToken(user, TOKEN_LIFETIME_SECONDS);
        tokenExpireTime = ServiceState.expiryOf(token);
        refreshToken = config.oauth2ClientId != null
                ? ServiceState.issueToken(user, REFRESH_TOKEN_LIFETIME_SECONDS)
                : null;
    }
}
