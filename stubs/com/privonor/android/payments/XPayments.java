/*
 * Stand-in for the maker's payments module (PayStation): its facade. It builds the Intent that
 * opens the stand-in payment page (ui.ActivityPayStation) and reads back the page's result. The
 * stand-in page takes no payment: it closes at once with a cancelled result, so every invoice
 * stays unpaid. It shows nothing either: the Intent carries the payment token and the redirect
 * settings only; the other page settings and the domains are dropped.
 */
package com.privonor.android.payments;

import android.content.Context;
import android.content.Intent;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityPayStation;

import java.util.ArrayList;
import java.util.List;

public final class XPayments {
    // Extras of the payment page Intent
    public static final String EXTRA_ACCESS_TOKEN = "com.privonor.android.payments.ACCESS_TOKEN";
    public static final String EXTRA_REDIRECT_URI_SCHEME = "com.privonor.android.payments.REDIRECT_URI_SCHEME";
    public static final String EXTRA_REDIRECT_URI_HOST = "com.privonor.android.payments.REDIRECT_URI_HOST";
    public static final String EXTRA_ALLOWED_REDIRECT_CUSTOM_PARAMS = "com.privonor.android.payments.ALLOWED_REDIRECT_CUSTOM_PARAMS";

    // Extras of the result Intent the payment page returns
    private static final String RESULT_STATUS = "com.privonor.android.payments.RESULT_STATUS";
    private static final String RESULT_INVOICE_ID = "com.privonor.android.payments.RESULT_INVOICE_ID";

    private XPayments() {
    }

    public enum Status {
        COMPLETED,
        CANCELLED,
        UNKNOWN
    }

    public enum PayStationVersion {
        V3,
        V4
    }

    /** How the payment page is shown. */
    public enum ActivityType {
        SYSTEM,
        WEB_VIEW,
        CUSTOM_TABS,
        TRUSTED_WEB_ACTIVITY
    }

    /** Called with the page's result when the payment page closes. */
    @FunctionalInterface
    public interface PayStationClosedCallback {
        void onPayStationClosed(Result result);
    }

    /**
     * Splash image of a Trusted Web Activity, from a file path or a drawable resource id. The
     * stand-in shows no splash, so neither is kept.
     */
    public static final class TrustedWebActivityImage {

        private TrustedWebActivityImage() {
        }

        public static TrustedWebActivityImage forFilepath(String filepath) {
            return new TrustedWebActivityImage();
        }

        public static TrustedWebActivityImage forDrawableId(int drawableId) {
            return new TrustedWebActivityImage();
        }
    }

    public static IntentBuilder createIntentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    public static void setCustomDomainConfig(CustomDomainConfig config) {
    }

    /** Builds the Intent that opens the payment page for a payment token. */
    public static final class IntentBuilder {
        private final Context context;
        private AccessToken accessToken;
        private String redirectUriScheme;
        private String redirectUriHost;
        private List<String> allowedRedirectCustomParams;
        private PayStationClosedCallback payStationClosedCallback;

        public IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder accessToken(AccessToken accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public IntentBuilder isSandbox(boolean sandbox) {
            return this;
        }

        public IntentBuilder setRedirectUriScheme(String scheme) {
            this.redirectUriScheme = scheme;
            return this;
        }

        public IntentBuilder setRedirectUriHost(String host) {
            this.redirectUriHost = host;
            return this;
        }

        public IntentBuilder setActivityType(ActivityType activityType) {
            return this;
        }

        public IntentBuilder setForceSystemBrowser(boolean forceSystemBrowser) {
            return this;
        }

        public IntentBuilder setActivityOrientationLock(ActivityOrientationLock lock) {
            return this;
        }

        public IntentBuilder setTrustedWebActivityImage(TrustedWebActivityImage image) {
            return this;
        }

        public IntentBuilder setAllowedRedirectCustomParams(List<String> params) {
            this.allowedRedirectCustomParams = params;
            return this;
        }

        public IntentBuilder setPayStationClosedCallback(PayStationClosedCallback callback) {
            this.payStationClosedCallback = callback;
            return this;
        }

        /**
         * The callback cannot travel in an Intent, so it is handed to the page directly; the page
         * opened next calls it when it closes.
         */
        public Intent build() {
            ActivityPayStation.setPayStationClosedCallback(payStationClosedCallback);
            return new Intent(context, ActivityPayStation.class)
                    .putExtra(EXTRA_ACCESS_TOKEN, accessToken.getToken())
                    .putExtra(EXTRA_REDIRECT_URI_SCHEME, redirectUriScheme)
                    .putExtra(EXTRA_REDIRECT_URI_HOST, redirectUriHost)
                    .putStringArrayListExtra(EXTRA_ALLOWED_REDIRECT_CUSTOM_PARAMS,
                            allowedRedirectCustomParams != null ? new ArrayList<>(allowedRedirectCustomParams) : null);
        }
    }

    /** The outcome the payment page returns. */
    public static final class Result {
        private final Status status;
        private final String invoiceId;

        public Result(Status status, String invoiceId) {
            this.status = status;
            this.invoiceId = invoiceId;
        }

        /** Null when the page returned no data. */
        public static Result fromResultIntent(Intent data) {
            if (data == null) {
                return null;
            }
            final String status = data.getStringExtra(RESULT_STATUS);
            return new Result(status != null ? Status.valueOf(status) : Status.UNKNOWN, data.getStringExtra(RESULT_INVOICE_ID));
        }

        /** The data Intent the payment page sets as its result. */
        public Intent toResultIntent() {
            return new Intent()
                    .putExtra(RESULT_STATUS, status.name())
                    .putExtra(RESULT_INVOICE_ID, invoiceId);
        }

        public Status getStatus() {
            return status;
        }

        /** The paid or attempted invoice, null when there is none. */
        public String getInvoiceId() {
            return invoiceId;
        }
    }
}
