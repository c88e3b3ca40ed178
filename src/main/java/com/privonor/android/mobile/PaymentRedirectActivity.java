/*
 * Receives the URL an external payment page redirects back to, and either relaunches the app or
 * forwards the URL to ActivityPayStation. When relaunch is enabled and no payment flow is active,
 * it starts the package's launch intent at most once per process. Otherwise the redirect must
 * match an active payment in PaymentFlowRegistry, and a URL carrying an invoice_id is forwarded
 * only the first time that id is seen. The activity finishes right after each intent.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.privonor.android.payments.ui.ActivityPayStation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Transparent Activity that handles redirects returning from an external payment page.
 *
 * Automatic relaunch of the foreground process is configured by setting
 * PaymentRedirectPreferences.META_DATA_KEY (defaults to false) in AndroidManifest.xml or
 * programmatically via PaymentRedirectPreferences.persist(context, value).
 */
public final class PaymentRedirectActivity extends Activity {

    /**
     * Shared by every instance of this activity for the life of the process.
     */
    private static final Set<String> forwardedInvoiceIds =
            Collections.synchronizedSet(new HashSet<>());
    private static volatile boolean relaunchAlreadyHandled;

    private void handleRedirect(Intent source) {
        Uri url = source != null ? source.getData() : null;
        if (url == null) return;

        if (PaymentRedirectPreferences.isRedirectAppRelaunchEnabled(this)
                && !PaymentFlowRegistry.isPaymentFlowActive()) {
            // A live process or an earlier relaunch means nothing is started. The flag is set
            // before startActivity, so a second redirect cannot trigger another launch.
            if (PaymentFlowRegistry.isProcessAlive() || relaunchAlreadyHandled) return;
            relaunchAlreadyHandled = true;
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) startActivity(launch);
            return;
        }

        String xrn = null;
        // getQueryParameter throws on opaque URIs, and the catch leaves xrn null in that case.
        try { xrn = url.getQueryParameter("__xrn"); } catch (Exception ignored) {}

        boolean recognized = OptionalUtils.fold(Optional.ofNullable(xrn),
                PaymentFlowRegistry::containsTaggedActivePayment,
                PaymentFlowRegistry::hasNonTaggedActivePayments);
        if (!recognized) {
            Logger.warnD("Received an unexpected payment flow redirect, ignoring (url=%s)", url.toString());
            // An unrecognized redirect during an active flow sends the task to the back instead of
            // leaving it in front.
            if (PaymentFlowRegistry.isPaymentFlowActive()) moveTaskToBack(true);
            return;
        }

        // Forward each invoice only once
        String invoiceId = url.isHierarchical() ? url.getQueryParameter("invoice_id") : null;
        // Set.add returns false for an id already present, so repeats stop here. URLs with no
        // invoice_id skip this check and are forwarded every time.
        if (invoiceId != null && !forwardedInvoiceIds.add(invoiceId)) return;

        // CLEAR_TOP with SINGLE_TOP reuses an existing ActivityPayStation in the task, clears the
        // activities above it and passes the URL through its onNewIntent.
        Intent forward = new Intent(Intent.ACTION_VIEW)
                .setClassName(this, ActivityPayStation.class.getName())
                .setData(url)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(forward);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleRedirect(getIntent());
        // Finishing at once keeps this transparent activity from lingering over the app.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleRedirect(intent);
        finish();
    }
}
