/*
 * Robolectric tests of queryPurchasesAsync, consumeAsync and validateAsync through the Privonor
 * integration, using purchases made by the payment flow or orders created directly in
 * ServiceState. Each test instance connects a client for its own user JWT, with consume limited to
 * one attempt. The purchases-updated listener stores the list that a billing flow delivers. The
 * query, consume and validate helpers wrap each call's listener arguments in an Answer and wait
 * for it. token builds Privonor purchase tokens from a sku, an invoice id and an order id.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privonor.android.store.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private final JWT user = TestSupport.newUserJwt();
    /**
     * Set by the purchases-updated listener when a billing flow completes; awaiting it yields the
     * bought purchase.
     */
    private final AtomicReference<List<Purchase>> updatePurchases = new AtomicReference<>();
    // One consume attempt, so a failing consume answers at once instead of after the default retries.
    private final BillingClient client = TestSupport.connect(TestSupport.config(
            ConfigWithoutIntegration.Common.getDefault().withRetryPolicies(RetryPolicies.getDefault()
                    .withConsumePurchasesRetryProfileOverride(RetryProfile.uniform(one(), one()))),
            Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forJWT(TestSupport.PROJECT, user))),
            (result, purchases) -> updatePurchases.set(purchases));

    /** What a listener was called with. */
    private static final class Answer<T> {
        final BillingResult result;
        final T value;

        Answer(BillingResult result, T value) {
            this.result = result;
            this.value = value;
        }
    }

    private static PositiveInteger one() {
        // 1 is a valid positive integer, so Right holds the value.
        return PositiveInteger.create(1).getRight();
    }

    private Answer<List<Purchase>> queryPurchases() {
        final AtomicReference<Answer<List<Purchase>>> answer = new AtomicReference<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> answer.set(new Answer<>(result, purchases)));
        return await(answer);
    }

    private Answer<String> consume(String token) {
        final AtomicReference<Answer<String>> answer = new AtomicReference<>();
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, t) -> answer.set(new Answer<>(result, t)));
        return await(answer);
    }

    private Answer<String> validate(String token) {
        final AtomicReference<Answer<String>> answer = new AtomicReference<>();
        client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(token).build(), (result, t) -> answer.set(new Answer<>(result, t)));
        return await(answer);
    }

    private static void assertAnswer(int code, String value, Answer<String> answer) {
        // Uses the debug message as the failure text, so a wrong code shows the library's reason.
        assertEquals(answer.result.getDebugMessage(), code, answer.result.getResponseCode());
        assertEquals(value, answer.value);
    }

    private static String token(String sku, Long invoiceId, Long orderId) {
        // deflate returns an Either; its Right is the encoded token string.
        return DecodedPurchaseToken.forPrivonor(NonEmptyString.of(sku).get(), invoiceId, orderId).deflate().getRight();
    }

    @Test
    public void boughtItemIsListedValidatedAndConsumed() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // queryProduct fetches gold_pack's details, launchBillingFlow opens the proxy from the
        // activity, and runPaymentPage pays and hands back the page's result, after which the
        // listener receives the purchase.
        client.launchBillingFlow(activity, TestSupport.flowParams(TestSupport.queryProduct(client, "gold_pack")));
        TestSupport.runPaymentPage(activity, true);
        final String token = await(updatePurchases).get(0).getPurchaseToken();

        final Answer<List<Purchase>> owned = queryPurchases();
        assertEquals(BillingClient.BillingResponseCode.OK, owned.result.getResponseCode());
        assertEquals(List.of(token), owned.value.stream().map(Purchase::getPurchaseToken).collect(Collectors.toList()));
        assertEquals(List.of("gold_pack"), owned.value.get(0).getProducts());

        // On OK, both validate and consume hand back the token they were given.
        assertAnswer(BillingClient.BillingResponseCode.OK, token, validate(token));
        assertAnswer(BillingClient.BillingResponseCode.OK, token, consume(token));

        final Answer<List<Purchase>> after = queryPurchases();
        assertEquals(BillingClient.BillingResponseCode.OK, after.result.getResponseCode());
        // A consumed purchase no longer appears among owned purchases.
        assertEquals(List.of(), after.value);
        // The inventory no longer holds it.
        assertAnswer(BillingClient.BillingResponseCode.ERROR, null, consume(token));
    }

    @Test
    public void unpaidOrderIsNotOwned() {
        // Creates an unpaid order for this user directly, bypassing the payment page.
        final ServiceState.Order order = ServiceState.createOrder(user.getToken(), "gold_pack", false);
        // validateAsync does not authenticate by itself; the query does, and lists nothing unpaid.
        assertEquals(List.of(), queryPurchases().value);
        // The token is built from the order's own invoice and order ids; since the order is unpaid
        // it is not owned.
        assertAnswer(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, null,
                validate(token("gold_pack", order.invoiceId, order.orderId)));
    }

    @Test
    public void badTokensAreRejected() {
        // Empty and unparseable tokens give ERROR with a null value for both consume and validate.
        assertAnswer(BillingClient.BillingResponseCode.ERROR, null, consume(""));
        assertAnswer(BillingClient.BillingResponseCode.ERROR, null, consume("not a token"));
        assertAnswer(BillingClient.BillingResponseCode.ERROR, null, validate(""));
        assertAnswer(BillingClient.BillingResponseCode.ERROR, null, validate("not a token"));
        // A token with invoice 5 but no order id still builds, but validation fails and the debug
        // message names the missing original order ID.
        final Answer<String> noOrder = validate(token("gold_pack", 5L, null));
        assertAnswer(BillingClient.BillingResponseCode.ERROR, null, noOrder);
        assertTrue(noOrder.result.getDebugMessage(), noOrder.result.getDebugMessage().contains("original order ID"));
    }

    @Test
    public void closedClientDoesNotAnswer() throws InterruptedException {
        // Closed first; all three calls below share one reference, so a callback from any of them
        // would make it non-null.
        client.endConnection();
        final AtomicReference<Object> answer = new AtomicReference<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> answer.set(result));
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken("").build(), (result, t) -> answer.set(result));
        client.validateAsync(ValidateParams.newBuilder().setPurchaseToken("").build(), (result, t) -> answer.set(result));
        // An open client answers well within this time.
        Thread.sleep(300L);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer.get());
    }
}
