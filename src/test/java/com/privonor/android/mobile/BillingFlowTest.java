package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BillingFlowTest {
    private final AtomicReference<BillingResult> updateResult = new AtomicReference<>();
    private final AtomicReference<List<Purchase>> updatePurchases = new AtomicReference<>();
    private final BillingClient client = TestSupport.connect(
            TestSupport.config(Config.Integration.Privonor.Authentication.forJWT(TestSupport.PROJECT, TestSupport.newUserJwt())),
            (result, purchases) -> {
                updatePurchases.set(purchases);
                updateResult.set(result);
            });
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void unpaidFlowEndsCancelled() {
        final ProductDetails details = TestSupport.queryProduct(client, "gold_pack");
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, TestSupport.flowParams(details)).getResponseCode());
        TestSupport.runPaymentPage(activity, false);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, await(updateResult).getResponseCode());
        assertNull(updatePurchases.get());
    }

    @Test
    public void paidFlowDeliversThePurchase() {
        final ProductDetails details = TestSupport.queryProduct(client, "gold_pack");
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, TestSupport.flowParams(details)).getResponseCode());
        TestSupport.runPaymentPage(activity, true);
        assertEquals(BillingClient.BillingResponseCode.OK, await(updateResult).getResponseCode());
        assertEquals(List.of("gold_pack"), updatePurchases.get().get(0).getProducts());
    }
}
