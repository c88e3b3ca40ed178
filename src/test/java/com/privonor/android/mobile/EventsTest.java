/*
 * Tests how purchase events read from the service reach the app: first the event listener in the
 * Privonor events configuration, then onPurchasesUpdated. When that listener returns true, the
 * event is consumed and does not become a purchase. connect() sorts every update into
 * eventPurchases or flowPurchases by whether the purchase carries an event ID. The event listener
 * appends a line to seen noting how many event purchases had arrived by then. buy() runs the
 * payment page, while buyCompleted() answers COMPLETED through the proxy's shadow. The tests vary
 * query periods, purchase expectation profiles, app visibility and free purchase handling.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static com.privonor.android.mobile.TestSupport.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.privonor.android.payments.XPayments;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /** Purchases that reached onPurchasesUpdated through the event manager (they carry the event ID). */
    private final List<Purchase> eventPurchases = new CopyOnWriteArrayList<>();
    /** Purchases that the billing flow itself reported. */
    private final List<Purchase> flowPurchases = new CopyOnWriteArrayList<>();
    /** The events the app's listener received, with the purchases already delivered at that time. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * The event listener's answer; while true, events it receives are consumed.
     */
    private final AtomicBoolean consume = new AtomicBoolean(false);

    /**
     * Debug logging is on because some tests look for the client's log lines.
     */
    private BillingClient connect(Config.Integration.Privonor.Events.Builder events) {
        return TestSupport.connect(TestSupport.config(ConfigWithoutIntegration.Common.getDefault().withLogLevel(LogLevel.DEBUG),
                Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forJWT(TestSupport.PROJECT, TestSupport.newUserJwt()))
                        .withEvents(events.withEventListener(event -> {
                            seen.add(event.getSku() + "/" + event.getOrderId() + " delivered=" + eventPurchases.size());
                            return consume.get();
                        }).build())),
                (result, purchases) -> {
                    // Every update in these tests must be OK and carry exactly one purchase.
                    assertEquals(BillingClient.BillingResponseCode.OK, result.getResponseCode());
                    assertEquals(1, purchases.size());
                    (purchases.get(0).getPurchaseEventId().isPresent() ? eventPurchases : flowPurchases).add(purchases.get(0));
                });
    }

    /** Buys the product through the payment page, which the test pays; waits for the flow's own report. */
    private void buy(BillingClient client, Activity activity, String sku) {
        // Counted before launching, so the wait below ends on this flow's own report, not an
        // earlier one.
        final int before = flowPurchases.size();
        // The page request of an earlier flow is still queued as a started activity
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(BillingClient.BillingResponseCode.OK,
                client.launchBillingFlow(activity, TestSupport.flowParams(TestSupport.queryProduct(client, sku))).getResponseCode());
        TestSupport.runPaymentPage(activity, true);
        awaitTrue(() -> flowPurchases.size() > before);
    }

    /**
     * Launches a flow for the product whose payment page takes the payment and returns COMPLETED;
     * gives the order.
     */
    private static ServiceState.Order buyCompleted(BillingClient client, Activity activity, String sku) {
        // As in buy, page requests left by earlier flows are dropped first.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(BillingClient.BillingResponseCode.OK,
                client.launchBillingFlow(activity, TestSupport.flowParams(TestSupport.queryProduct(client, sku))).getResponseCode());
        final Activity proxy = TestSupport.openProxy(activity).get();
        final ShadowActivity.IntentForResult pageRequest = shadowOf(proxy).getNextStartedActivityForResult();
        assertNotNull(pageRequest);
        final String paymentToken = pageRequest.intent.getStringExtra(XPayments.EXTRA_ACCESS_TOKEN);
        TestPayments.pay(paymentToken);
        // Looked up after paying, so the order's invoiceId exists for the COMPLETED result.
        final ServiceState.Order order = ServiceState.orderByPaymentToken(paymentToken);
        shadowOf(proxy).receiveResult(pageRequest.intent, Activity.RESULT_OK,
                new XPayments.Result(XPayments.Status.COMPLETED, String.valueOf(order.invoiceId)).toResultIntent());
        return order;
    }

    private static boolean logged(String text) {
        // Searches the logs of all tags, not just Logger.TAG.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    private static List<String> skus(List<Purchase> purchases) {
        // Takes each purchase's first product; every flow here buys a single product.
        return purchases.stream().map(p -> p.getProducts().get(0)).collect(Collectors.toList());
    }

    @Test
    public void purchaseEventReachesTheAppListenerFirstThenOnPurchasesUpdated() {
        final BillingClient client = connect(Config.Integration.Privonor.Events.newBuilder().withDefaultQueryPeriodMillis(20L));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // With consume on, the silver event is consumed by the listener; waiting on seen makes
        // sure it was handled before consume turns off.
        consume.set(true);
        buy(client, activity, "silver_pack");
        awaitTrue(() -> seen.size() == 1);
        consume.set(false);
        buy(client, activity, "gold_pack");
        awaitTrue(() -> !eventPurchases.isEmpty());

        // The consumed event never became a purchase; the other reached the app's listener first
        assertEquals(List.of("gold_pack"), skus(eventPurchases));
        // The event purchase shares its original order ID with the flow's second purchase, tying
        // it to the gold order.
        assertEquals(flowPurchases.get(1).getOriginalOrderId(), eventPurchases.get(0).getOriginalOrderId());
        // delivered=0 on both lines shows the listener ran before the event's purchase was passed
        // on.
        assertEquals(List.of("silver_pack/" + flowPurchases.get(0).getOriginalOrderId() + " delivered=0",
                "gold_pack/" + flowPurchases.get(1).getOriginalOrderId() + " delivered=0"), seen);
        client.endConnection();
    }

    @Test
    public void completedFlowReportsNothingAndThePurchaseArrivesWhileExpected() {
        // No standing queries: only the profile applied while a purchase is expected reads events
        final BillingClient client = connect(Config.Integration.Privonor.Events.newBuilder()
                .withDefaultQueryPeriodMillis(null)
                .withQueryProfileIfExpectingPurchases(EventQueryProfile.createInfinite(EventQueryPeriod.create(20L).getRight())));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        buyCompleted(client, activity, "gold_pack");
        awaitTrue(() -> !eventPurchases.isEmpty());
        // A COMPLETED page result produces no flow purchase in events mode; the purchase came only
        // through the expecting profile's queries.
        assertTrue(flowPurchases.isEmpty());
        final Purchase purchase = eventPurchases.get(0);
        assertEquals(List.of("gold_pack"), purchase.getProducts());

        // Queries and consumption work in events mode
        final AtomicReference<List<Purchase>> owned = new AtomicReference<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> owned.set(purchases));
        assertEquals(List.of(purchase.getPurchaseToken()), await(owned).stream().map(Purchase::getPurchaseToken).collect(Collectors.toList()));
        final AtomicReference<BillingResult> consumed = new AtomicReference<>();
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> consumed.set(result));
        assertEquals(BillingClient.BillingResponseCode.OK, await(consumed).getResponseCode());
        // Reset so the next await waits for the new answer instead of returning the old list.
        owned.set(null);
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> owned.set(purchases));
        assertTrue(await(owned).isEmpty());

        // The app's listener consumes the next expected purchase: the expectation ends all the same
        consume.set(true);
        // The listener consumes the silver event, so no event purchase is added, yet the
        // expectation's query profile is still removed, as the log line shows.
        final ServiceState.Order silver = buyCompleted(client, activity, "silver_pack");
        awaitTrue(() -> logged("Removed a query profile (tag=__internal_expecting_purchase_" + silver.orderId + "__)"));
        // Still only the gold purchase.
        assertEquals(1, eventPurchases.size());
        client.endConnection();
    }

    /**
     * Counts live threads with the event manager's name, to see it start with the connection and
     * stop when it ends.
     */
    private static long eventManagerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("PrivonorEventManager") && t.isAlive()).count();
    }

    @Test
    public void queriesPauseInTheBackgroundResumeAndEndWithTheConnection() {
        // Baseline, so only the thread of this test's client is counted.
        final long threadsBefore = eventManagerThreads();
        final BillingClient client = connect(Config.Integration.Privonor.Events.newBuilder().withDefaultQueryPeriodMillis(20L));
        final ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        client.launchBillingFlow(host.get(), TestSupport.flowParams(TestSupport.queryProduct(client, "gold_pack")));
        final ActivityController<ProxyActivity> proxy = TestSupport.openProxy(host.get());
        final ShadowActivity.IntentForResult pageRequest = shadowOf(proxy.get()).getNextStartedActivityForResult();

        // The user leaves the app; the order is paid and the page reports meanwhile
        host.pause();
        proxy.pause();
        TestPayments.pay(pageRequest.intent.getStringExtra(XPayments.EXTRA_ACCESS_TOKEN));
        // A CANCELLED result with no invoice; the order is already paid, so the flow still reports
        // it as a flow purchase.
        shadowOf(proxy.get()).receiveResult(pageRequest.intent, Activity.RESULT_CANCELED,
                new XPayments.Result(XPayments.Status.CANCELLED, null).toResultIntent());
        awaitTrue(() -> !flowPurchases.isEmpty());
        // 400 ms is twenty 20 ms query periods, long enough to show that no events are read while
        // the app is in the background.
        final long until = System.currentTimeMillis() + 400L;
        awaitTrue(() -> System.currentTimeMillis() > until);
        assertTrue(seen.isEmpty());
        assertTrue(eventPurchases.isEmpty());

        // Another of the app's activities comes to the front
        Robolectric.buildActivity(Activity.class).setup();
        // Queries resume once an activity of the app is resumed, and the gold event comes through.
        awaitTrue(() -> !eventPurchases.isEmpty());
        assertEquals(List.of("gold_pack"), skus(eventPurchases));

        // Exactly one event manager thread belongs to this client.
        assertEquals(threadsBefore + 1, eventManagerThreads());
        client.endConnection();
        // Ending the connection stops that thread.
        awaitTrue(() -> eventManagerThreads() == threadsBefore);
    }

    @Test
    public void externalFreePurchasesBecomePurchasesOnlyWhenEnabled() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final BillingClient disabled = connect(Config.Integration.Privonor.Events.newBuilder().withDefaultQueryPeriodMillis(20L));
        // buy waits for each flow's own report, so both products were bought before the events are
        // checked.
        buy(disabled, activity, "welcome_gift");
        buy(disabled, activity, "gold_pack");
        awaitTrue(() -> !eventPurchases.isEmpty());
        // Events are read oldest first, so the free one was handled before
        assertEquals(List.of("gold_pack"), skus(eventPurchases));
        // Both events reached the listener, but only the paid one became a purchase.
        assertEquals(2, seen.size());
        disabled.endConnection();

        // Cleared so the second client's check sees only its own event purchases.
        eventPurchases.clear();
        final BillingClient enabled = connect(Config.Integration.Privonor.Events.newBuilder()
                .withDefaultQueryPeriodMillis(20L).withExternalFreePurchaseHandlingEnabled(true));
        buy(enabled, activity, "welcome_gift");
        awaitTrue(() -> !eventPurchases.isEmpty());
        // With handling enabled, the free product's event becomes a purchase.
        assertEquals(List.of("welcome_gift"), skus(eventPurchases));
        enabled.endConnection();
    }
}
