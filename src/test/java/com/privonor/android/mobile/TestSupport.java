package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.ActivityPayStation;
import com.privonor.android.store.TestPayments;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Drives the library as an app does under Robolectric: idles the main looper while it waits. */
final class TestSupport {
    static final ProjectId PROJECT = ProjectId.of("77");

    /** A JWT of a user that no other test uses. */
    static JWT newUserJwt() {
        return JWT.of("jwt-" + UUID.randomUUID());
    }

    static Config config(ConfigWithoutIntegration.Common common, Config.Integration integration) {
        return new Config(common, integration, ConfigWithoutIntegration.Payments.getDefault(),
                ConfigWithoutIntegration.Analytics.getDefault());
    }

    static Config config(Config.Integration.Privonor.Authentication authentication) {
        return config(ConfigWithoutIntegration.Common.getDefault(), Config.Integration.forPrivonor(authentication));
    }

    static BillingClient build(Config config, PurchasesUpdatedListener listener) {
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener(listener).setConfig(config).build();
    }

    /** Builds a client and connects it. */
    static BillingClient connect(Config config, PurchasesUpdatedListener listener) {
        final BillingClient client = build(config, listener);
        final AtomicReference<BillingResult> setup = new AtomicReference<>();
        client.startConnection(setup::set);
        assertEquals(BillingClient.BillingResponseCode.OK, await(setup).getResponseCode());
        return client;
    }

    /** Flow event listeners that note each call in events, in order. */
    static ConfigWithoutIntegration.Payments.EventListeners recordingEventListeners(List<String> events) {
        return ConfigWithoutIntegration.Payments.EventListeners.getDefault()
                .withOpenedListener(() -> events.add("opened"))
                .withLoadedListener(() -> events.add("loaded"))
                .withCompletedListener(() -> events.add("completed"))
                .withCancelledListener(() -> events.add("cancelled"));
    }

    static <T> T await(AtomicReference<T> ref) {
        awaitTrue(() -> ref.get() != null);
        return ref.get();
    }

    static void awaitTrue(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ProductDetails queryProduct(BillingClient client, String productId) {
        final AtomicReference<List<ProductDetails>> details = new AtomicReference<>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP).build())).build(),
                (result, list) -> details.set(list));
        return await(details).get(0);
    }

    static BillingFlowParams flowParams(ProductDetails details) {
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())).build();
    }

    /**
     * Starts the ProxyActivity the library opened from the host, once it did; the payment page
     * request the proxy made is then its next started activity for result.
     */
    static ActivityController<ProxyActivity> openProxy(Activity host) {
        final ShadowActivity shadowHost = shadowOf(host);
        final AtomicReference<Intent> proxyIntent = new AtomicReference<>();
        awaitTrue(() -> proxyIntent.updateAndGet(v -> v != null ? v : shadowHost.getNextStartedActivity()) != null);
        return Robolectric.buildActivity(ProxyActivity.class, proxyIntent.get()).setup();
    }

    /**
     * Plays the system's part once the library opened ProxyActivity from the host: starts it,
     * starts the payment page it asks for, pays the order when asked, and hands the page's
     * result back.
     */
    static void runPaymentPage(Activity host, boolean pay) {
        final Activity proxy = openProxy(host).get();
        final ShadowActivity.IntentForResult pageRequest = shadowOf(proxy).getNextStartedActivityForResult();
        assertNotNull(pageRequest);
        // The page request stays among the started activities, where the next flow's proxy is
        // looked for.
        shadowOf(host).clearNextStartedActivities();
        if (pay) {
            TestPayments.pay(pageRequest.intent.getStringExtra(XPayments.EXTRA_ACCESS_TOKEN));
        }
        final Activity page = Robolectric.buildActivity(ActivityPayStation.class, pageRequest.intent).setup().get();
        shadowOf(proxy).receiveResult(pageRequest.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }
}
