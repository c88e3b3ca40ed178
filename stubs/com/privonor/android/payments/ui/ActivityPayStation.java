/*
 * Stand-in for the maker's payments module: the payment page (PayStation). It shows no page and
 * takes no payment. Opened with a payment token, it reports the navigation events of a page that
 * is shown, loads and is hidden, then closes at once with a cancelled result and calls the
 * pay-station-closed callback: every invoice stays unpaid. Opened without a token (a redirect that
 * PaymentRedirectActivity forwards), it only finishes.
 */
package com.privonor.android.payments.ui;

import android.app.Activity;
import android.os.Bundle;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

public class ActivityPayStation extends Activity {
    private static volatile XPayments.PayStationClosedCallback payStationClosedCallback;

    /** Set by XPayments.IntentBuilder.build(); null when the builder had none. */
    public static void setPayStationClosedCallback(XPayments.PayStationClosedCallback callback) {
        payStationClosedCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra(XPayments.EXTRA_ACCESS_TOKEN) == null) {
            finish();
            return;
        }
        // The stand-in has no page address, so the events carry no url.
        NavigationEventManager.dispatch(new NavigationEvent.Shown(null));
        NavigationEventManager.dispatch(new NavigationEvent.LoadingStarted(null));
        NavigationEventManager.dispatch(new NavigationEvent.LoadingFinished(null));
        // No invoice is created for a payment that never happens
        final XPayments.Result result = new XPayments.Result(XPayments.Status.CANCELLED, null);
        setResult(RESULT_CANCELED, result.toResultIntent());
        finish();
        NavigationEventManager.dispatch(new NavigationEvent.Hidden(null));
        final XPayments.PayStationClosedCallback callback = payStationClosedCallback;
        if (callback != null) {
            callback.onPayStationClosed(result);
        }
    }
}
