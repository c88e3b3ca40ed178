/*
 * Checks the BillingClient connection lifecycle and the builder's checks of its required parts
 * under Robolectric. One test moves a client from DISCONNECTED through CONNECTED to CLOSED. Along
 * the way it checks that the setup callback runs on the main looper, that a second startConnection
 * while the first is pending gets the shared ALREADY_CONNECTING result, what isFeatureSupported
 * answers, and that launching fails once closed. The other test feeds builders each missing one of
 * context, listener and configuration, and expects the same message from buildAsync and from
 * build.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * One configuration, with JWT authentication for the test project, shared by both tests.
     */
    private final Config config = TestSupport.config(
            Config.Integration.Privonor.Authentication.forJWT(TestSupport.PROJECT, TestSupport.newUserJwt()));

    @Test
    public void connectsAnswersFeaturesAndCloses() {
        // build gives an unconnected client; a no-op listener is enough because no purchase is
        // made.
        final BillingClient client = TestSupport.build(config, (result, purchases) -> { });
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, client.getConnectionState());
        final AtomicReference<BillingResult> setup = new AtomicReference<>();
        final AtomicReference<Looper> setupLooper = new AtomicReference<>();
        final AtomicReference<BillingResult> second = new AtomicReference<>();
        client.startConnection(result -> {
            setupLooper.set(Looper.myLooper());
            setup.set(result);
        });
        // Called again before the first connection has finished.
        client.startConnection(second::set);

        assertEquals(BillingClient.BillingResponseCode.OK, await(setup).getResponseCode());
        assertSame(Looper.getMainLooper(), setupLooper.get());
        // assertSame checks for the exact shared constant, not only an equal response code.
        assertSame(BillingResultHelper.ALREADY_CONNECTING, await(second));
        assertEquals(BillingClient.ConnectionState.CONNECTED, client.getConnectionState());
        assertTrue(client.isReady());

        assertEquals(BillingClient.BillingResponseCode.OK, client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        // An unrecognised feature name gets the shared UNKNOWN_FEATURE result instead of
        // FEATURE_NOT_SUPPORTED.
        assertSame(BillingResultHelper.UNKNOWN_FEATURE, client.isFeatureSupported("no-such-feature"));

        client.endConnection();
        assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());
        assertFalse(client.isReady());
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                client.launchBillingFlow(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "token", null).getResponseCode());
    }

    @Test
    public void buildRejectsMissingPartsWithDeveloperError() {
        // Each builder lacks exactly one required part; the first one passes a null Context.
        assertBuildFails(BillingClient.newBuilder(null).setListener((r, p) -> { }).setConfig(config),
                "A valid Context is required.");
        assertBuildFails(BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setConfig(config),
                "A valid listener for purchase updates is required.");
        assertBuildFails(BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> { }),
                "A valid configuration is required.");
    }

    /**
     * buildAsync must report the failure through onBillingClientCreateFailed with DEVELOPER_ERROR,
     * and build must throw IllegalArgumentException with the same message; creating a client fails
     * the test.
     */
    private static void assertBuildFails(BillingClient.Builder builder, String message) {
        final AtomicReference<BillingResult> failure = new AtomicReference<>();
        builder.buildAsync(new IBillingClientCreateListener() {
            @Override
            public void onBillingClientCreated(BillingClient billingClient) {
                fail("created");
            }

            @Override
            public void onBillingClientCreateFailed(BillingResult billingResult) {
                failure.set(billingResult);
            }
        });
        // failure is read right after buildAsync with no waiting, so the failure callback must
        // have run before buildAsync returned.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, failure.get().getResponseCode());
        assertEquals(message, failure.get().getDebugMessage());
        try {
            builder.build();
            fail("built");
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
