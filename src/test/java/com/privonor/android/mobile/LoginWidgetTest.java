/*
 * Robolectric tests of LoginPrivonorWidget's sign-in and token refresh flows. Each flow starts
 * with start or refreshToken and a callback that stores its Either in an AtomicReference.
 * runWidget then plays the system's part: it starts the ProxyActivity the library launched from
 * the host activity and feeds it either ActivityLoginWidget's result or a cancel. XLogin's static
 * getters return the token the widget issued last, and the results are compared against it. Silent
 * mode answers from the current login and opens no widget, so runWidget is not called for it.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privonor.android.login.XLogin;
import com.privonor.android.login.ui.ActivityLoginWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginWidgetTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit creates a new instance for each test, so each test gets its own random login id.
     * Interactive mode opens the widget.
     */
    private final LoginPrivonorWidget.Args args = new LoginPrivonorWidget.Args(
            LoginUuid.of("login-" + UUID.randomUUID()), OAuth2ClientId.of("client-1"))
            .withOpenMode(LoginPrivonorWidget.OpenMode.Interactive);

    @Test
    public void startSignsInThroughTheWidget() {
        final LoginInfo info = signInThroughTheWidget();
        assertEquals(XLogin.getToken(), info.getToken().getToken());
        assertEquals(Optional.of(XLogin.getRefreshToken()), info.getRefreshToken());
        // XLogin's expiry is in seconds and Date takes milliseconds; for example 60 becomes 60000.
        // The long literal keeps the product from overflowing int.
        assertEquals(Optional.of(new Date(XLogin.getTokenExpireTime() * 1000L)), info.getTokenExpiryTime());

        // Silent: the current login, and no widget.
        final AtomicReference<Either<Error, LoginInfo>> silent = new AtomicReference<>();
        // Silent mode returns the login that has just been made, with no runWidget call needed.
        LoginPrivonorWidget.start(activity, args.withOpenMode(LoginPrivonorWidget.OpenMode.Silent), silent::set);
        assertEquals(info.getToken().getToken(), await(silent).getRight().getToken().getToken());

        final AtomicReference<Either<Error, LoginInfo>> cancelled = new AtomicReference<>();
        LoginPrivonorWidget.start(activity, args, cancelled::set);
        // A RESULT_CANCELED from the widget becomes a Left carrying the cancel message.
        runWidget(false);
        assertEquals("Authentication using the widget has been canceled.", await(cancelled).getLeft().message);
    }

    @Test
    public void refreshTokenRefreshesOrFallsBackToTheWidget() {
        final LoginInfo info = signInThroughTheWidget();
        final AtomicReference<Either<Error, LoginInfo>> refreshed = new AtomicReference<>();
        // With the fallback flag false, a valid refresh token yields a new access token while the
        // refresh token stays the same.
        LoginPrivonorWidget.refreshToken(info, activity, args, false, refreshed::set);
        assertNotEquals(info.getToken().getToken(), await(refreshed).getRight().getToken().getToken());
        assertEquals(info.getRefreshToken(), refreshed.get().getRight().getRefreshToken());

        // Same access token paired with a refresh token the service rejects.
        final LoginInfo closed = new LoginInfo(info.getToken(), "not-a-refresh-token", null);
        final AtomicReference<Either<Error, LoginInfo>> failed = new AtomicReference<>();
        LoginPrivonorWidget.refreshToken(closed, activity, args, false, failed::set);
        assertEquals("Received a failure callback from Privonor:\nInvalid refresh token", await(failed).getLeft().message);

        final AtomicReference<Either<Error, LoginInfo>> fallback = new AtomicReference<>();
        // With the fallback flag true, the rejected refresh opens the widget instead, so runWidget
        // must complete it. The result is then XLogin's latest token.
        LoginPrivonorWidget.refreshToken(closed, activity, args, true, fallback::set);
        runWidget(true);
        assertNotEquals(info.getToken().getToken(), await(fallback).getRight().getToken().getToken());
        assertEquals(XLogin.getToken(), fallback.get().getRight().getToken().getToken());
    }

    /**
     * Runs an interactive start to completion and returns the resulting login.
     */
    private LoginInfo signInThroughTheWidget() {
        final AtomicReference<Either<Error, LoginInfo>> result = new AtomicReference<>();
        LoginPrivonorWidget.start(activity, args, result::set);
        runWidget(true);
        return await(result).getRight();
    }

    /**
     * Plays the system's part once the library opened ProxyActivity from the host: starts it,
     * then hands it the widget's result, or a cancel as when the user backs out.
     */
    private void runWidget(boolean signIn) {
        // The host's shadow records the activities it started. Polling through awaitTrue covers a
        // proxy that is started only after queued looper tasks run.
        final ShadowActivity shadowHost = shadowOf(activity);
        final AtomicReference<Intent> proxyIntent = new AtomicReference<>();
        TestSupport.awaitTrue(() -> {
            final Intent started = shadowHost.getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so intents for other
            // activities are dropped while the loop looks for the proxy.
            if (started != null && ProxyActivity.class.getName().equals(started.getComponent().getClassName())) {
                proxyIntent.set(started);
            }
            return proxyIntent.get() != null;
        });
        final Activity proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent.get()).setup().get();
        // When set up, the proxy starts the widget for a result; that request is read from the
        // proxy's shadow.
        final ShadowActivity.IntentForResult widgetRequest = shadowOf(proxy).getNextStartedActivityForResult();
        assertNotNull(widgetRequest);
        if (signIn) {
            // Runs the widget with the proxy's intent and hands its result code and data back to
            // the proxy, as the system would.
            final Activity widget = Robolectric.buildActivity(ActivityLoginWidget.class, widgetRequest.intent).setup().get();
            shadowOf(proxy).receiveResult(widgetRequest.intent, shadowOf(widget).getResultCode(), shadowOf(widget).getResultIntent());
        } else {
            shadowOf(proxy).receiveResult(widgetRequest.intent, Activity.RESULT_CANCELED, null);
        }
    }
}
