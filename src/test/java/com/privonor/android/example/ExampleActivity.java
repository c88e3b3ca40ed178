/*
 * Shows a client's life cycle in an Activity. onCreate builds a client with a purchase listener
 * and a Privonor JWT config, connects, queries two products, prints them and launches the billing
 * flow for the first one returned; onDestroy ends the connection. Each step runs only after the
 * one before answers, because each call sits in the previous call's callback. Everything observed
 * goes to the static report sink, which a runner can replace.
 */
package com.privonor.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.privonor.android.mobile.BillingClient;
import com.privonor.android.mobile.BillingFlowParams;
import com.privonor.android.mobile.Config;
import com.privonor.android.mobile.ConfigWithoutIntegration;
import com.privonor.android.mobile.JWT;
import com.privonor.android.mobile.ProductDetails;
import com.privonor.android.mobile.ProjectId;
import com.privonor.android.mobile.QueryProductDetailsParams;

import java.util.List;
import java.util.function.Consumer;

/** The README's example: an app's Activity that connects, queries two products and buys one. */
public class ExampleActivity extends Activity {
    /** Where the Activity reports what happened; the example's runner prints it. */
    public static Consumer<String> report = System.out::println;

    private BillingClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result of the launched purchase arrives later at this listener; what
        // launchBillingFlow returns is reported separately below.
        client = BillingClient.newBuilder(this)
                .setListener((result, purchases) -> report.accept("Purchase update: " + result.getResponseCode()
                        + " " + result.getDebugMessage() + " " + purchases))
                .setConfig(new Config(ConfigWithoutIntegration.Common.getDefault(),
                        Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forJWT(
                                ProjectId.of("77"), JWT.of("jwt-of-an-example-user"))),
                        ConfigWithoutIntegration.Payments.getDefault(),
                        ConfigWithoutIntegration.Analytics.getDefault()))
                .build();
        client.startConnection(setup -> {
            report.accept("Connected: " + setup.getResponseCode());
            // Sent from inside the setup callback, so the query starts only after the connection
            // has answered; the setup code is only reported, not checked.
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                    .setProductList(List.of(product("gold_pack"), product("silver_pack")))
                    .build(), (result, details) -> {
                report.accept("Products: " + result.getResponseCode());
                for (ProductDetails product : details) {
                    report.accept("  " + product.getProductId() + " " + product.getTitle() + " "
                            + product.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
                final BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details.get(0)).build()))
                        .build();
                report.accept("Billing flow launched: " + client.launchBillingFlow(this, params).getResponseCode());
            });
        });
    }

    @Override
    protected void onDestroy() {
        // Ends the client before the Activity goes, so its worker threads are shut down with it.
        client.endConnection();
        super.onDestroy();
    }

    /**
     * The product type is accepted as with Google Play but not kept; build throws
     * IllegalArgumentException for an empty ID.
     */
    private static QueryProductDetailsParams.Product product(String productId) {
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
    }
}
