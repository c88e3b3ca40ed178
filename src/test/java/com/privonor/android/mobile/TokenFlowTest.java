/*
 * Tests the token-based billing flow under Robolectric. Each test has the store create an order
 * for a SKU, launches the flow with that order's payment token, and drives the payment page as
 * paid or unpaid. It then checks what reached the purchases listener and the event-listener names
 * recorded in order. The client is built per test instance with a JWT-authenticated integration,
 * and its listener keeps only the last result and purchases, which tests read after
 * TestSupport.await returns the result.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.privonor.android.payments.ui.ActivityPayStation;
import com.privonor.android.store.ServiceState;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.order.CreateOrderResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TokenFlowTest {
    private final AtomicReference<BillingResult> updateResult = new AtomicReference<>();
    private final AtomicReference<List<Purchase>> updatePurchases = new AtomicReference<>();
    /** The flow's event listeners, in the order they were called. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BillingClient client = TestSupport.connect(new Config(ConfigWithoutIntegration.Common.getDefault(),
                    Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forJWT(TestSupport.PROJECT, TestSupport.newUserJwt())),
                    ConfigWithoutIntegration.Payments.getDefault().withEventListeners(TestSupport.recordingEventListeners(events)),
                    ConfigWithoutIntegration.Analytics.getDefault()),
            (result, purchases) -> {
                // Purchases are stored before the result because tests wait on updateResult and
                // then read updatePurchases directly, so the purchases must already be set once a
                // result is visible.
                updatePurchases.set(purchases);
                updateResult.set(result);
            });
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The payment token of an order that the game's server created with the store, for the app to pay. */
    private static String orderToken(String sku) {
        // The token is read right after createOrderBySku returns, so it holds the order's token
        // only if the callback ran before the call returned; otherwise null is returned.
        final AtomicReference<String> token = new AtomicReference<>();
        XStore.createOrderBySku(TestSupport.PROJECT.value, "game-server", sku,
                new PaymentOptions(null, null, null, false, null, null, null, null), 1L, null,
                new XStore.Callback<CreateOrderResponse>() {
                    @Override
                    public void onSuccess(CreateOrderResponse result) {
                        token.set(result.getToken());
                    }

                    @Override
                    public void onError(Throwable throwable, String errorMessage) {
                        // Throwing here fails the calling test at once instead of letting it
                        // continue with a null token.
                        throw new AssertionError(errorMessage);
                    }
                });
        return token.get();
    }

    @Test
    public void unpaidTokenFlowEndsCancelled() {
        // Uses the BillingFlowTokenParams overload; the paid test covers the (activity, token,
        // payload) overload, so both launch paths are exercised.
        final BillingFlowTokenParams params = BillingFlowTokenParams.newBuilder()
                .setPaymentToken(orderToken("gold_pack")).setDeveloperPayload("payload-1").build();
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, params).getResponseCode());
        TestSupport.runPaymentPage(activity, false);
        // An unpaid page ends as USER_CANCELED with null purchases, and the recorded events end
        // with "cancelled" rather than "completed".
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, await(updateResult).getResponseCode());
        assertNull(updatePurchases.get());
        assertEquals(List.of("opened", "loaded", "cancelled"), events);
    }

    @Test
    public void paidTokenFlowDeliversTheProductsPurchase() {
        final String token = orderToken("silver_pack");
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, token, "payload-2").getResponseCode());
        TestSupport.runPaymentPage(activity, true);
        assertEquals(BillingClient.BillingResponseCode.OK, await(updateResult).getResponseCode());
        final Purchase purchase = updatePurchases.get().get(0);
        // The store's order for the token supplies the IDs: the purchase's order ID is the invoice
        // ID, and its original order ID is the store order ID.
        final ServiceState.Order order = ServiceState.orderByPaymentToken(token);
        assertEquals(List.of("silver_pack"), purchase.getProducts());
        assertEquals("payload-2", purchase.getDeveloperPayload());
        assertEquals(String.valueOf(order.invoiceId), purchase.getOrderId());
        assertEquals(String.valueOf(order.orderId), purchase.getOriginalOrderId());
        assertEquals(List.of("opened", "loaded", "completed"), events);
    }

    @Test
    public void opaqueRedirectIsForwardedWhileTheFlowRuns() {
        client.launchBillingFlow(activity, orderToken("gold_pack"), null);
        // The proxy must be open before the redirect arrives, so that pausing and resuming it
        // below affects this running flow.
        final ActivityController<ProxyActivity> proxy = TestSupport.openProxy(activity);
        // This flow names no nonce in its redirect address, so any redirect is taken as its own
        final Activity redirect = Robolectric.buildActivity(PaymentRedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app:xpayment"))).create().get();
        // The redirect activity forwards to the pay station rather than ending the flow itself.
        assertEquals(ActivityPayStation.class.getName(), shadowOf(redirect).getNextStartedActivity().getComponent().getClassName());
        // The assertion below shows that pausing and resuming the proxy with the order still
        // unpaid ends the flow as USER_CANCELED.
        proxy.pause().resume();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, await(updateResult).getResponseCode());
    }

    @Test
    public void unknownTokenEndsInError() {
        // A token with no order is still accepted synchronously with OK; the failure arrives later
        // as ERROR, after "loaded" but with no closing event.
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, "pay-of-no-order", null).getResponseCode());
        TestSupport.runPaymentPage(activity, false);
        assertEquals(BillingClient.BillingResponseCode.ERROR, await(updateResult).getResponseCode());
        assertEquals(List.of("opened", "loaded"), events);
    }

    @Test
    public void synchronousAnswers() {
        // A blank token is rejected synchronously; the debug message quotes the token as given,
        // here a single space.
        final BillingResult empty = client.launchBillingFlow(activity, " ", "payload");
        assertEquals(BillingClient.BillingResponseCode.ERROR, empty.getResponseCode());
        assertTrue(empty.getDebugMessage(), empty.getDebugMessage().startsWith("Failed to launch a token based billing flow (token= )"));
        // Cancelling before launch makes launchBillingFlow return USER_CANCELED directly, even for
        // a valid order token.
        final BillingFlowCanceller canceller = new BillingFlowCanceller();
        canceller.cancel();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, client.launchBillingFlow(activity,
                BillingFlowTokenParams.newBuilder().setPaymentToken(orderToken("gold_pack")).setCanceller(canceller).build()).getResponseCode());
    }
}
