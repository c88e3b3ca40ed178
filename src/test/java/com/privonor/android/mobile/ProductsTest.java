/*
 * Robolectric tests of queryProductDetailsAsync through the Privonor integration: the order and
 * content of answers, the handling of unknown ids, the effect of locale on price formatting, the
 * merging of identical pending queries, and silence after endConnection. Each test connects a new
 * client through TestSupport.connect with a variant of the default Common config. query builds
 * INAPP params from ids and waits for the listener's result and list, captured in an Answer.
 * logged searches ShadowLog output; the library's request lines appear there in the tests that set
 * the log level to DEBUG.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privonor.android.store.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    /**
     * Default Common config; tests derive variants from it with its with* methods.
     */
    private static final ConfigWithoutIntegration.Common COMMON = ConfigWithoutIntegration.Common.getDefault();

    /** What a product details listener was called with. */
    private static final class Answer {
        final BillingResult result;
        /**
         * The tests assert this is null when the query fails, not an empty list.
         */
        final List<ProductDetails> details;

        Answer(BillingResult result, List<ProductDetails> details) {
            this.result = result;
            this.details = details;
        }
    }

    /**
     * Each call uses a new user JWT, so each client authenticates as its own user.
     */
    private static BillingClient connect(ConfigWithoutIntegration.Common common) {
        return TestSupport.connect(TestSupport.config(common, Config.Integration.forPrivonor(
                Config.Integration.Privonor.Authentication.forJWT(TestSupport.PROJECT, TestSupport.newUserJwt()))),
                (result, purchases) -> { });
    }

    /**
     * Each id becomes an INAPP product, in the order given.
     */
    private static QueryProductDetailsParams params(String... productIds) {
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    /**
     * Returns at once, so a test can issue several queries before waiting on any of them.
     */
    private static void query(BillingClient client, AtomicReference<Answer> answer, String... productIds) {
        client.queryProductDetailsAsync(params(productIds), (result, details) -> answer.set(new Answer(result, details)));
    }

    private static Answer query(BillingClient client, String... productIds) {
        final AtomicReference<Answer> answer = new AtomicReference<>();
        query(client, answer, productIds);
        return await(answer);
    }

    /**
     * Product ids in the order the answer lists them.
     */
    private static List<String> ids(List<ProductDetails> details) {
        return details.stream().map(ProductDetails::getProductId).collect(Collectors.toList());
    }

    private static boolean logged(String text) {
        // Matches a substring of any captured log message.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void answersCatalogueItemsInRequestOrder() {
        // Answers come back in the order the ids were requested, not in catalogue order.
        final Answer answer = query(connect(COMMON), "silver_pack", "welcome_gift", "gold_pack");
        assertEquals(BillingClient.BillingResponseCode.OK, answer.result.getResponseCode());
        assertEquals(List.of("silver_pack", "welcome_gift", "gold_pack"), ids(answer.details));

        final ProductDetails silver = answer.details.get(0);
        assertEquals("Silver pack", silver.getTitle());
        assertEquals("A pack of 100 silver coins, on sale", silver.getDescription());
        assertEquals(BillingClient.ProductType.INAPP, silver.getProductType());
        final ProductDetails.OneTimePurchaseOfferDetails sale = silver.getOneTimePurchaseOfferDetails();
        assertEquals("$1.00", sale.getFormattedPrice());
        // Micros are units times one million, so $1.00 is 1,000,000.
        assertEquals(1_000_000L, sale.getPriceAmountMicros());
        // 1,000,000 minus 750,000 is 250,000, a quarter of the price, matching the 25 percent
        // discount and the $0.75 display price below.
        assertEquals(750_000L, sale.getFullPriceAmountMicros());
        assertEquals("USD", sale.getPriceCurrencyCode());
        assertEquals(25, sale.getDiscountDisplayInfo().getPercentageDiscount());
        assertEquals("$0.75", sale.getDiscountDisplayInfo().getFormattedPrice());

        // The free item has no price, so no offer.
        assertNull(answer.details.get(1).getOneTimePurchaseOfferDetails());

        final ProductDetails.OneTimePurchaseOfferDetails gold = answer.details.get(2).getOneTimePurchaseOfferDetails();
        assertEquals("$1.99", gold.getFormattedPrice());
        assertEquals(1_990_000L, gold.getPriceAmountMicros());
        // An item that is not on sale still has discount info, with 0 percent, rather than null.
        assertEquals(0, gold.getDiscountDisplayInfo().getPercentageDiscount());
    }

    @Test
    public void missingProductIsDroppedOrFailsTheQuery() {
        // With skipping on, an unknown id is dropped and the remaining ids are answered with OK.
        final BillingClient skipping = connect(COMMON.withSkipNonExistentProductsOnQuery(true));
        final Answer dropped = query(skipping, "no_such_item", "gold_pack");
        assertEquals(BillingClient.BillingResponseCode.OK, dropped.result.getResponseCode());
        assertEquals(List.of("gold_pack"), ids(dropped.details));
        // Nothing left after skipping fails.
        final Answer none = query(skipping, "no_such_item");
        // If skipping leaves no ids, the query fails with ITEM_UNAVAILABLE and a null list instead
        // of an empty one.
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, none.result.getResponseCode());
        assertNull(none.details);

        // With skipping off, a single unknown id fails the whole query, and the debug message
        // names that id.
        final Answer failed = query(connect(COMMON.withSkipNonExistentProductsOnQuery(false)), "no_such_item", "gold_pack");
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, failed.result.getResponseCode());
        assertTrue(failed.result.getDebugMessage(), failed.result.getDebugMessage().contains("no_such_item"));
        assertNull(failed.details);
    }

    @Test
    public void localeOverrideFallbackAndGeoLocale() {
        // The device locale is en_US. Prices are formatted in the locale the items came with.
        final ConfigWithoutIntegration.Common german = COMMON.withLocaleOverride(LocaleInfo.of(Locale.GERMANY, null));
        // The German format puts the amount first with a comma decimal, then a no-break space and
        // the symbol.
        assertEquals("1,99\u00a0$", query(connect(german), "gold_pack").details.get(0)
                .getOneTimePurchaseOfferDetails().getFormattedPrice());
        // The currency's fraction digits win over the locale's (yen has none).
        assertEquals("$1.99", query(connect(COMMON.withLocaleOverride(LocaleInfo.of(Locale.JAPAN, null))), "gold_pack")
                .details.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
        // With the geo locale, the store's answer (here the device's location) wins over the override.
        assertEquals("$1.99", query(connect(german.withUseGeoLocaleOnProductQuery(true)), "gold_pack").details.get(0)
                .getOneTimePurchaseOfferDetails().getFormattedPrice());

        // Without an override, the device locale is requested only with the fallback.
        query(connect(COMMON.withLogLevel(LogLevel.DEBUG)), "gold_pack");
        // "n/a" is logged when there is no override and no fallback to the device locale.
        assertTrue(logged("requested_locale=n/a"));
        query(connect(COMMON.withLogLevel(LogLevel.DEBUG).withFallbackToDeviceLocale(true)), "gold_pack");
        assertTrue(logged("requested_locale=en_US"));
    }

    @Test
    public void identicalPendingQueriesShareOneRequest() {
        // DEBUG level makes the library log the merge message that the test waits for below.
        final BillingClient client = connect(COMMON.withLogLevel(LogLevel.DEBUG));
        final AtomicReference<Answer> first = new AtomicReference<>();
        final AtomicReference<Answer> second = new AtomicReference<>();
        final AtomicReference<Answer> reordered = new AtomicReference<>();
        // The stand-in store reads the shared service state under its lock: holding it keeps the
        // catalogue fetch pending until the second identical query has joined the first.
        synchronized (ServiceState.class) {
            // All three queries are issued while the lock is held, so none of them can be answered
            // yet.
            query(client, first, "gold_pack", "silver_pack");
            query(client, second, "gold_pack", "silver_pack");
            query(client, reordered, "silver_pack", "gold_pack");
            // Waits under the lock until the library logs that it joined a request; first still
            // being null shows the answer is held until the lock is released.
            TestSupport.awaitTrue(() -> logged("Found an existing pending request for products details"));
            assertNull(first.get());
        }
        // Both listeners receive the very same list object, which shows that one request served
        // both queries.
        assertSame(await(first).details, await(second).details);
        assertEquals(List.of("gold_pack", "silver_pack"), ids(first.get().details));
        // The same ids in another order form a separate request, answered in its own order.
        assertEquals(List.of("silver_pack", "gold_pack"), ids(await(reordered).details));
    }

    @Test
    public void closedClientDoesNotAnswer() throws InterruptedException {
        final BillingClient client = connect(COMMON);
        // Closed before the query is issued.
        client.endConnection();
        final AtomicReference<Answer> answer = new AtomicReference<>();
        query(client, answer, "gold_pack");
        // An open client answers well within this time.
        Thread.sleep(300L);
        // Idling after the sleep runs any callback posted to the main looper, so a null afterwards
        // means none was posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer.get());
    }
}
