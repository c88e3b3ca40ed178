/*
 * Tests under Robolectric how a billing client obtains its authentication token in each Privonor
 * mode. The modes are a given JWT or one pushed through a JWTRefresher, a JWT issued per device ID
 * or random UUID, OAuth2 with refresh and re-login, and social sign-in. Each test connects clients
 * through TestSupport with shortened authentication retries, reads the token through
 * getAuthenticationToken, and compares it with XLogin's current token or with the user that
 * ServiceState maps it to. XLogin and the secure settings are shared state, so tests that depend
 * on the device ID set it first.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.privonor.android.login.XLogin;
import com.privonor.android.store.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private static final ProjectId PROJECT = TestSupport.PROJECT;
    /**
     * A fresh UUID per test instance keeps the users and tokens of one test apart from another's.
     */
    private final LoginUuid login = LoginUuid.of("login-" + UUID.randomUUID());
    private final OAuth2ClientId clientId = OAuth2ClientId.of("client-1");

    @Test
    public void jwtRefresherSwitchesTheTokenOfStoreAndInventory() {
        final JWT first = TestSupport.newUserJwt();
        final JWT second = TestSupport.newUserJwt();
        final JWTRefresher refresher = new JWTRefresher();
        final AtomicReference<BillingResult> update = new AtomicReference<>();
        // The refresher is part of the client's config, so calling update on it changes the token
        // the client reports without reconnecting.
        final BillingClient client = TestSupport.connect(
                config(Config.Integration.Privonor.Authentication.forJWT(PROJECT, first, refresher)),
                (result, purchases) -> update.set(result));
        assertEquals(first.getToken(), tokenOf(client));

        refresher.update(second);
        assertEquals(second.getToken(), tokenOf(client));

        // The order is the second user's only if the store got the new token, and the inventory
        // shows it only if it was initialized with the new token as well.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.launchBillingFlow(activity, TestSupport.flowParams(TestSupport.queryProduct(client, "gold_pack")));
        TestSupport.runPaymentPage(activity, true);
        assertEquals(BillingClient.BillingResponseCode.OK, await(update).getResponseCode());
        final AtomicReference<List<Purchase>> purchases = new AtomicReference<>();
        // A failed query delivers null; it is stored as an empty list so that the reference holds
        // a value either way.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, list) -> purchases.set(list != null ? list : List.of()));
        assertEquals(List.of("gold_pack"), await(purchases).get(0).getProducts());
    }

    @Test
    public void jwtPushedToAClientStartedWithoutOneAuthenticatesIt() {
        final JWTRefresher refresher = new JWTRefresher();
        // Built with no initial JWT, so token requests fail with the missing-JWT message until the
        // refresher supplies one.
        final BillingClient client = TestSupport.connect(
                config(Config.Integration.Privonor.Authentication.forJWT(PROJECT, null, refresher)), (r, p) -> { });
        assertEquals("JWT required for authentication is missing", failureOf(client).getDebugMessage());
        final JWT jwt = TestSupport.newUserJwt();
        refresher.update(jwt);
        assertEquals(jwt.getToken(), tokenOf(client));
    }

    @Test
    public void autoJwtIsIssuedForTheDeviceIdOrAUuid() {
        // A new ANDROID_ID, so the device-ID identity maps to a user that no earlier test created.
        setDeviceId("device-" + UUID.randomUUID());
        final String deviceToken = tokenOf(TestSupport.connect(
                config(Config.Integration.Privonor.Authentication.forAutoJWT(PROJECT, login)), (r, p) -> { }));
        final String deviceUser = ServiceState.userOf(deviceToken);

        // Same device: the same user, and forcing the logout closes the first token.
        final String forcedToken = tokenOf(TestSupport.connect(config(Config.Integration.Privonor.Authentication.forAutoJWT(PROJECT, login,
                Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.NATIVE_DEVICE_ID, true)), (r, p) -> { }));
        assertNotEquals(deviceToken, forcedToken);
        assertEquals(deviceUser, ServiceState.userOf(forcedToken));
        // userOf answers null for a token that has been closed.
        assertNull(ServiceState.userOf(deviceToken));

        // A random UUID stands for another user, and existing tokens stay open.
        final String uuidToken = tokenOf(TestSupport.connect(config(Config.Integration.Privonor.Authentication.forAutoJWT(PROJECT, login,
                Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.RANDOM_UUID, false)), (r, p) -> { }));
        assertNotEquals(deviceUser, ServiceState.userOf(uuidToken));
        assertEquals(deviceUser, ServiceState.userOf(forcedToken));
    }

    @Test
    public void oauth2TokenIsRefreshedOnceExpired() {
        setDeviceId("device-" + UUID.randomUUID());
        final BillingClient client = TestSupport.connect(
                config(Config.Integration.Privonor.Authentication.forOAuth2(PROJECT, login, clientId)), (r, p) -> { });
        final String first = tokenOf(client);
        // OAuth2 login leaves its token in XLogin, so the client reports XLogin's current token,
        // and a second request returns the same one while it is valid.
        assertEquals(XLogin.getToken(), first);
        assertEquals(first, tokenOf(client));

        // Expired: refreshed with XLogin's refresh token.
        XLogin.setTokenData(first, XLogin.getRefreshToken(), 1L);
        final String refreshed = tokenOf(client);
        assertNotEquals(first, refreshed);
        assertEquals(XLogin.getToken(), refreshed);

        // Expired and the refresh fails: a new device-ID login.
        XLogin.setTokenData(refreshed, "not-a-refresh-token", 1L);
        final String relogged = tokenOf(client);
        assertNotEquals(refreshed, relogged);
        assertEquals(XLogin.getToken(), relogged);
        // The re-login uses the same device ID and so signs in the same user as the first token.
        assertEquals(ServiceState.userOf(first), ServiceState.userOf(relogged));
    }

    @Test
    public void socialLoginsSignInWithTheProviderToken() {
        // The same token: only the provider tells the two users apart.
        final String socialToken = "social-" + UUID.randomUUID();
        final String withOAuth2 = tokenOf(TestSupport.connect(config(Config.Integration.Privonor.Authentication.forSocial(
                PROJECT, login, clientId, LoginUtils.SocialProvider.GOOGLE, socialToken)), (r, p) -> { }));
        // With an OAuth2 client ID, the social sign-in leaves a refreshable token in XLogin; the
        // FACEBOOK sign-in below has no client ID and leaves none.
        assertEquals(XLogin.getToken(), withOAuth2);
        assertTrue(XLogin.canRefreshToken());

        final String withoutOAuth2 = tokenOf(TestSupport.connect(config(Config.Integration.Privonor.Authentication.forSocial(
                PROJECT, login, LoginUtils.SocialProvider.FACEBOOK, socialToken)), (r, p) -> { }));
        assertEquals(XLogin.getToken(), withoutOAuth2);
        assertNotEquals(ServiceState.userOf(withOAuth2), ServiceState.userOf(withoutOAuth2));
        assertFalse(XLogin.canRefreshToken());

        // An empty provider token makes the sign-in fail with ERROR and a message that names the
        // provider.
        final BillingResult failure = failureOf(TestSupport.connect(config(Config.Integration.Privonor.Authentication.forSocial(
                PROJECT, login, LoginUtils.SocialProvider.APPLE, "")), (r, p) -> { }));
        assertEquals(BillingClient.BillingResponseCode.ERROR, failure.getResponseCode());
        assertTrue(failure.getDebugMessage(), failure.getDebugMessage().startsWith("Privonor authentication with APPLE has failed"));
    }

    @Test
    public void connectingAuthenticatesUnlessDeferred() throws InterruptedException {
        setDeviceId("device-" + UUID.randomUUID());
        final Config.Integration integration = Config.Integration.forPrivonor(
                Config.Integration.Privonor.Authentication.forOAuth2(PROJECT, login, clientId));

        // Captured before connecting, so the wait below ends only when the non-deferred client has
        // logged in by itself, before any token request.
        final String before = XLogin.getToken();
        final BillingClient client = TestSupport.connect(TestSupport.config(
                ConfigWithoutIntegration.Common.getDefault().withDeferredAuthenticationEnabled(false), integration), (r, p) -> { });
        TestSupport.awaitTrue(() -> !Objects.equals(before, XLogin.getToken()));
        final String automatic = XLogin.getToken();
        assertEquals(automatic, tokenOf(client));

        final BillingClient deferred = TestSupport.connect(TestSupport.config(
                ConfigWithoutIntegration.Common.getDefault().withDeferredAuthenticationEnabled(true), integration), (r, p) -> { });
        // The pause and the main-looper idle give a deferred client time to log in if it would;
        // XLogin's token staying unchanged shows that it did not.
        Thread.sleep(200L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(automatic, XLogin.getToken());
        // Only this request makes the deferred client authenticate, which produces a new token.
        final String onDemand = tokenOf(deferred);
        assertNotEquals(automatic, onDemand);
        assertEquals(XLogin.getToken(), onDemand);
    }

    @Test
    public void failedFirstAuthenticationStartsAfreshAndClosedClientStaysSilent() throws InterruptedException {
        final Config config = config(Config.Integration.Privonor.Authentication.forAutoJWT(PROJECT, login));
        // Built but never connected, so the request fails at once on the connection state.
        final BillingResult notConnected = failureOf(TestSupport.build(config, (r, p) -> { }));
        assertEquals("Authentication: Failed due to the wrong connection state (expected=Connected current=Disconnected)",
                notConnected.getDebugMessage());

        // No device ID: every attempt fails, and the last failure is the answer.
        setDeviceId(null);
        // Without a device ID the device identity cannot be made, so each retry fails and the
        // reported message is the one from the last failure.
        final BillingClient client = TestSupport.connect(config, (r, p) -> { });
        final BillingResult failure = failureOf(client);
        assertEquals(BillingClient.BillingResponseCode.ERROR, failure.getResponseCode());
        assertEquals("The device ID is not available", failure.getDebugMessage());

        // Once a device ID exists, the next request starts authentication again and succeeds, so
        // the earlier failure is not kept as the answer.
        setDeviceId("device-" + UUID.randomUUID());
        tokenOf(client);

        // After endConnection the callback must never run; the pause below gives any late answer
        // time to arrive.
        client.endConnection();
        final AtomicBoolean called = new AtomicBoolean();
        client.getAuthenticationToken((result, authToken) -> called.set(true));
        // An open client answers well within this time.
        Thread.sleep(300L);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(called.get());
    }

    /** Authentication is retried twice, 10 ms apart. */
    private static Config config(Config.Integration.Privonor.Authentication authentication) {
        // PositiveInteger.create returns an Either, and getRight takes its value because 2 and 10
        // are both positive.
        final RetryProfile quick = RetryProfile.uniform(PositiveInteger.create(2).getRight(), PositiveInteger.create(10).getRight());
        return TestSupport.config(ConfigWithoutIntegration.Common.getDefault().withRetryPolicies(
                RetryPolicies.getDefault().withAuthenticateRetryProfileOverride(quick)),
                Config.Integration.forPrivonor(authentication));
    }

    private static void setDeviceId(String deviceId) {
        // Writes ANDROID_ID in the emulated secure settings, which withDeviceId reads; the tests
        // pass null to leave the device without an ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** The token of an OK answer, which comes on the main thread. */
    private static String tokenOf(BillingClient client) {
        final AtomicReference<BillingResult> result = new AtomicReference<>();
        final AtomicReference<AuthToken> token = new AtomicReference<>();
        final AtomicReference<Looper> looper = new AtomicReference<>();
        // Records the callback's looper so that the caller can check the answer came on the main
        // thread; result is set last, so once await sees it the token and looper are already
        // stored.
        client.getAuthenticationToken((r, t) -> {
            looper.set(Looper.myLooper());
            token.set(t);
            result.set(r);
        });
        assertEquals(BillingClient.BillingResponseCode.OK, await(result).getResponseCode());
        assertSame(Looper.getMainLooper(), looper.get());
        return token.get().getToken();
    }

    /** A failed answer, which has no token. */
    private static BillingResult failureOf(BillingClient client) {
        final AtomicReference<BillingResult> result = new AtomicReference<>();
        final AtomicReference<AuthToken> token = new AtomicReference<>();
        // result is set last, so the null check on token sees the value the callback delivered.
        client.getAuthenticationToken((r, t) -> {
            token.set(t);
            result.set(r);
        });
        assertNotEquals(BillingClient.BillingResponseCode.OK, await(result).getResponseCode());
        assertNull(token.get());
        return result.get();
    }
}
