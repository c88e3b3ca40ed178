/*
 * Drives purchase flows of a BillingClient end to end under Robolectric and checks what reaches
 * the purchases-updated listener and the payment event listeners. Each test connects a client
 * through connect(), which routes every update into updateResult and updatePurchases and records
 * listener calls in events. It then launches a flow from the plain host activity and plays the
 * payment page's part through TestSupport, Robolectric shadows or by paying the order in
 * TestPayments. Flow outcomes arrive asynchronously, so tests wait on updateResult before reading
 * the purchases. Retry profiles are shortened or stretched per test so that order failures and
 * cancellations can be observed within the test's time.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.ActivityPayStation;
import com.privonor.android.store.ServiceState;
import com.privonor.android.store.TestPayments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BillingFlowTest {
    /**
     * Last result handed to the purchases-updated listener; it stays null until the listener first
     * runs, which is what the tests wait for.
     */
    private final AtomicReference<BillingResult> updateResult = new AtomicReference<>();
    private final AtomicReference<List<Purchase>> updatePurchases = new AtomicReference<>();
    /** The flow's event listeners, in the order they were called. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Host activity, already created, started and resumed by setup(); the flows launch from it,
     * and its shadow collects the activities it starts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds the config with JWT authentication for the test project and default analytics, and
     * wraps the given payments settings with listeners from TestSupport.recordingEventListeners
     * over events, so each test can compare the exact order of listener calls.
     */
    private BillingClient connect(ConfigWithoutIntegration.Common common, ConfigWithoutIntegration.Payments payments) {
        return TestSupport.connect(new Config(common,
                        Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forJWT(TestSupport.PROJECT, TestSupport.newUserJwt())),
                        payments.withEventListeners(TestSupport.recordingEventListeners(events)),
                        ConfigWithoutIntegration.Analytics.getDefault()),
                (result, purchases) -> {
                    // Purchases are stored before the result, so a test that has seen updateResult
                    // set also sees the purchases of the same update.
                    updatePurchases.set(purchases);
                    updateResult.set(result);
                });
    }

    private BillingClient connect() {
        return connect(ConfigWithoutIntegration.Common.getDefault(), ConfigWithoutIntegration.Payments.getDefault());
    }

    /** A client whose order creation is retried as the profile says. */
    private BillingClient connectRetryingOrders(int attempts, int intervalMillis) {
        // Only order creation gets the override; other retry policies keep their defaults. Both
        // numbers go through PositiveInteger.create and getRight, so they must be positive. For
        // example, connectRetryingOrders(2, 10) allows two attempts 10 ms apart.
        return connect(ConfigWithoutIntegration.Common.getDefault().withRetryPolicies(
                        RetryPolicies.getDefault().withCreateOrderRetryProfileOverride(RetryProfile.uniform(
                                PositiveInteger.create(attempts).getRight(), PositiveInteger.create(intervalMillis).getRight()))),
                ConfigWithoutIntegration.Payments.getDefault());
    }

    /** Product details the app got before the item left the catalogue: the store refuses its orders. */
    private static ProductDetails withdrawnProduct() throws Exception {
        // Only the product ID and type are given; since the store refuses orders for this ID on
        // every attempt, flows for it never get past order creation.
        return new ProductDetails("{\"productId\":\"withdrawn_pack\",\"type\":\"inapp\"}");
    }

    /** Opens the app through a redirect link as the system would, and returns what it started in turn. */
    private Intent redirect(String url) {
        // Robolectric keeps one list of started activities for the whole app: drop the earlier ones
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        // The URL is delivered as the data of an ACTION_VIEW intent, and only create() is run, as
        // the redirect activity's decision to forward is read right after.
        final Activity redirectActivity = Robolectric.buildActivity(PaymentRedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create().get();
        // Null when the redirect activity started nothing, which the tests read as a redirect that
        // was not forwarded.
        return shadowOf(redirectActivity).getNextStartedActivity();
    }

    @Test
    public void unpaidFlowEndsCancelled() {
        final BillingClient client = connect();
        final ProductDetails details = TestSupport.queryProduct(client, "gold_pack");
        // OK here only means the flow was started; its outcome comes later through the
        // purchases-updated listener.
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, TestSupport.flowParams(details)).getResponseCode());
        TestSupport.runPaymentPage(activity, false);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, await(updateResult).getResponseCode());
        // A cancelled flow passes null rather than an empty list.
        assertNull(updatePurchases.get());
        assertEquals(List.of("opened", "loaded", "cancelled"), events);
    }

    @Test
    public void paidFlowDeliversThePurchaseWithTheParams() {
        final BillingClient client = connect();
        final ProductDetails details = TestSupport.queryProduct(client, "gold_pack");
        // Each optional field gets a distinct value, so a mix-up between fields would show in the
        // assertions below.
        final BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .setDeveloperPayload("payload-1")
                .setObfuscatedAccountId("account-1")
                .setObfuscatedProfileId("profile-1")
                .setExternalTransactionId("ext-1")
                .setTrackingId("track-1")
                .build();
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, params).getResponseCode());
        TestSupport.runPaymentPage(activity, true);
        assertEquals(BillingClient.BillingResponseCode.OK, await(updateResult).getResponseCode());
        final Purchase purchase = updatePurchases.get().get(0);
        assertEquals(List.of("gold_pack"), purchase.getProducts());
        assertEquals("payload-1", purchase.getDeveloperPayload());
        assertEquals("account-1", purchase.getAccountIdentifiers().getObfuscatedAccountId());
        assertEquals("profile-1", purchase.getAccountIdentifiers().getObfuscatedProfileId());
        assertEquals("ext-1", purchase.getExternalTransactionId());
        assertEquals(List.of("opened", "loaded", "completed"), events);
    }

    @Test
    public void completedPageResultDeliversThePurchase() {
        final BillingClient client = connect();
        client.launchBillingFlow(activity, TestSupport.flowParams(TestSupport.queryProduct(client, "gold_pack")));
        // openProxy brings up the ProxyActivity the flow asked for; its shadow then holds the
        // payment page it started for a result.
        final ActivityController<ProxyActivity> proxy = TestSupport.openProxy(activity);
        final ShadowActivity.IntentForResult page = shadowOf(proxy.get()).getNextStartedActivityForResult();
        // The page intent carries the order's payment token, which is how the test finds the order
        // the client created.
        final ServiceState.Order order = ServiceState.orderByPaymentToken(page.intent.getStringExtra(XPayments.EXTRA_ACCESS_TOKEN));
        // Paying creates the invoice that the COMPLETED result names; an unpaid order has none.
        TestPayments.pay(order.paymentToken);
        // The page reports the payment it took
        shadowOf(proxy.get()).receiveResult(page.intent, Activity.RESULT_OK,
                new XPayments.Result(XPayments.Status.COMPLETED, String.valueOf(order.invoiceId)).toResultIntent());
        assertEquals(BillingClient.BillingResponseCode.OK, await(updateResult).getResponseCode());
        final Purchase purchase = updatePurchases.get().get(0);
        assertEquals(List.of("gold_pack"), purchase.getProducts());
        // The purchase takes its order ID from the invoice and its original order ID from the
        // service's order.
        assertEquals(String.valueOf(order.invoiceId), purchase.getOrderId());
        assertEquals(String.valueOf(order.orderId), purchase.getOriginalOrderId());
        // No loaded event here: the page is answered through the shadow instead of being run, so
        // only opened and completed are recorded.
        assertEquals(List.of("opened", "completed"), events);
    }

    @Test
    public void pageClosedWithoutResultIsCheckedWithTheService() {
        final BillingClient client = connect();
        client.launchBillingFlow(activity, TestSupport.flowParams(TestSupport.queryProduct(client, "gold_pack")));
        final ActivityController<ProxyActivity> proxy = TestSupport.openProxy(activity);
        final ShadowActivity.IntentForResult page = shadowOf(proxy.get()).getNextStartedActivityForResult();
        // The order is paid through the token from the page intent, and no page result is ever
        // delivered.
        TestPayments.pay(page.intent.getStringExtra(XPayments.EXTRA_ACCESS_TOKEN));
        // The user pays in the browser and comes back to the app, which hands no result
        proxy.pause().resume();
        // Resuming the proxy with no result pending makes the client check the order, which by now
        // is paid, so the flow still ends OK with the purchase.
        assertEquals(BillingClient.BillingResponseCode.OK, await(updateResult).getResponseCode());
        assertEquals(List.of("gold_pack"), updatePurchases.get().get(0).getProducts());
    }

    @Test
    public void synchronousAnswers() {
        final BillingClient client = connect();
        final BillingFlowParams.ProductDetailsParams gold = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(TestSupport.queryProduct(client, "gold_pack")).build();
        final BillingFlowParams.ProductDetailsParams silver = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(TestSupport.queryProduct(client, "silver_pack")).build();
        // Two products in one flow are refused by launchBillingFlow itself with
        // FEATURE_NOT_SUPPORTED.
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(gold, silver)).build()).getResponseCode());
        // An empty list never reaches the client: the params refuse it
        assertThrows(IllegalArgumentException.class, () -> BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of()).build());
        // A canceller cancelled before launch makes launchBillingFlow answer USER_CANCELED
        // directly.
        final BillingFlowCanceller canceller = new BillingFlowCanceller();
        canceller.cancel();
        final BillingResult cancelled = client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(gold)).setCanceller(canceller).build());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, cancelled.getResponseCode());
        // Once the connection has ended, launching answers SERVICE_DISCONNECTED.
        client.endConnection();
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(gold)).build()).getResponseCode());
    }

    @Test
    public void failedOrderCreationEndsInError() throws Exception {
        // Two attempts 10 ms apart keep the failure quick; launchBillingFlow still answers OK,
        // since order creation runs after it has returned.
        final BillingClient client = connectRetryingOrders(2, 10);
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, TestSupport.flowParams(withdrawnProduct())).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.ERROR, await(updateResult).getResponseCode());
        // The debug message doubles as the assertion's failure text, so a mismatch shows the whole
        // message.
        assertTrue(updateResult.get().getDebugMessage(), updateResult.get().getDebugMessage().startsWith("Failed to create order for an item (sku=withdrawn_pack)"));
        // No event listener is called when no order could be made.
        assertTrue(events.isEmpty());
    }

    @Test
    public void orderRetriesWithoutAMaximumIntervalBackOff() throws Exception {
        final BillingClient client = connect(ConfigWithoutIntegration.Common.getDefault().withRetryPolicies(
                        RetryPolicies.getDefault().withCreateOrderRetryProfileOverride(RetryProfile.exponentialBackout(
                                PositiveInteger.create(2).getRight(), PositiveInteger.create(200).getRight()))),
                ConfigWithoutIntegration.Payments.getDefault());
        final long start = System.currentTimeMillis();
        client.launchBillingFlow(activity, TestSupport.flowParams(withdrawnProduct()));
        assertEquals(BillingClient.BillingResponseCode.ERROR, await(updateResult).getResponseCode());
        // The two retries wait 0.2 s and 0.54 s
        final long elapsed = System.currentTimeMillis() - start;
        // 740 ms is 200 plus 540, the two waits together; only a lower bound is checked, as
        // scheduling can only add time.
        assertTrue(String.valueOf(elapsed), elapsed >= 740L);
    }

    @Test
    public void cancellingLaterStopsOrderRetries() throws Exception {
        // Without the cancel the retries would go on for 100 seconds
        final BillingClient client = connectRetryingOrders(100, 1000);
        final BillingFlowCanceller canceller = new BillingFlowCanceller();
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(withdrawnProduct()).build())).setCanceller(canceller).build());
        // Cancelled once the first attempt has failed, while the next one waits
        TestSupport.awaitTrue(() -> ShadowLog.getLogsForTag(Logger.TAG).stream()
                .anyMatch(item -> item.msg.startsWith("Failed to create an order on Privonor (sku=withdrawn_pack)")));
        canceller.cancel();
        // The cancel ends the flow with USER_CANCELED right away instead of after the remaining
        // attempts.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, await(updateResult).getResponseCode());
        assertEquals("Payment flow has been cancelled (sku=withdrawn_pack)", updateResult.get().getDebugMessage());
        // Only the cancelled listener ran, and the host started no activity, since no order ever
        // existed for a page.
        assertEquals(List.of("cancelled"), events);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void redirectIsForwardedOnlyWhileItsFlowRuns() {
        // DEBUG logging is needed because the test reads the redirect URL from the client's log;
        // redirect relaunch turns on the forwarding checked below.
        final BillingClient client = connect(ConfigWithoutIntegration.Common.getDefault().withLogLevel(LogLevel.DEBUG),
                ConfigWithoutIntegration.Payments.getDefault().withRedirectAppRelaunch(true));
        client.launchBillingFlow(activity, TestSupport.flowParams(TestSupport.queryProduct(client, "gold_pack")));
        final ActivityController<ProxyActivity> proxy = TestSupport.openProxy(activity);
        final ShadowActivity.IntentForResult page = shadowOf(proxy.get()).getNextStartedActivityForResult();
        // The address the order names for the page's way back, and what the page is told
        final String host = "xpayment." + activity.getPackageName();
        // Takes the URL from the first log line that carries it.
        final String url = ShadowLog.getLogsForTag(Logger.TAG).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("Payments redirect URL: ")).findFirst().get().substring("Payments redirect URL: ".length());
        // The URL uses the app scheme, a host built from the package name and a __xrn parameter
        // that ties it to this flow.
        assertTrue(url, url.startsWith("app://" + host + "?__xrn="));
        // The page gets the scheme, the host and the allowed parameter name as separate extras.
        assertEquals("app", page.intent.getStringExtra(XPayments.EXTRA_REDIRECT_URI_SCHEME));
        assertEquals(host, page.intent.getStringExtra(XPayments.EXTRA_REDIRECT_URI_HOST));
        assertEquals(List.of("__xrn"), page.intent.getStringArrayListExtra(XPayments.EXTRA_ALLOWED_REDIRECT_CUSTOM_PARAMS));

        // While the flow runs, opening its URL starts ActivityPayStation with the same data,
        // clearing activities above it and reusing an instance already on top.
        final Intent forward = redirect(url);
        assertEquals(ActivityPayStation.class.getName(), forward.getComponent().getClassName());
        assertEquals(Uri.parse(url), forward.getData());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, forward.getFlags());
        // A URL with another __xrn value is not forwarded.
        assertNull(redirect("app://" + host + "?__xrn=another-flow"));

        // The station page runs with the page intent, and its result goes back to the proxy, which
        // ends the flow.
        final Activity stationPage = Robolectric.buildActivity(ActivityPayStation.class, page.intent).setup().get();
        shadowOf(proxy.get()).receiveResult(page.intent, shadowOf(stationPage).getResultCode(), shadowOf(stationPage).getResultIntent());
        await(updateResult);
        // The flow is over: its redirect is no longer forwarded
        assertNull(redirect(url));
    }

    @Test
    public void cancelNamingAnInvoiceTheOrderLacksEndsCancelled() {
        // Only the status-query retries are shortened: three attempts 10 ms apart bound how long
        // the flow can wait on the service.
        final BillingClient client = connect(ConfigWithoutIntegration.Common.getDefault().withRetryPolicies(
                        RetryPolicies.getDefault().withPendingOrderStatusQueryRetryProfileOverride(RetryProfile.uniform(
                                PositiveInteger.create(3).getRight(), PositiveInteger.create(10).getRight()))),
                ConfigWithoutIntegration.Payments.getDefault());
        client.launchBillingFlow(activity, TestSupport.flowParams(TestSupport.queryProduct(client, "gold_pack")));
        final ActivityController<ProxyActivity> proxy = TestSupport.openProxy(activity);
        final ShadowActivity.IntentForResult page = shadowOf(proxy.get()).getNextStartedActivityForResult();
        // The unpaid order has no invoice; the page names one all the same
        shadowOf(proxy.get()).receiveResult(page.intent, Activity.RESULT_CANCELED,
                new XPayments.Result(XPayments.Status.CANCELLED, "123").toResultIntent());
        // The flow still ends USER_CANCELED even though the invoice ID names nothing in the order.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, await(updateResult).getResponseCode());
        // As with other shadow-answered pages, no loaded event is recorded.
        assertEquals(List.of("opened", "cancelled"), events);
    }
}
