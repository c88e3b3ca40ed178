/*
 * Decides whether a payment redirect may relaunch the app. A boolean under META_DATA_KEY in the
 * manifest's application meta-data takes precedence; otherwise the value stored by persist in a
 * private preferences file is used, defaulting to false.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

final class PaymentRedirectPreferences {

    private static final String PREFS_NAME = "com.privonor.android.mobile.payment_redirect";
    private static final String KEY_APP_RELAUNCH_ENABLED = "app_relaunch_on_redirect_enabled";
    static final String META_DATA_KEY = "com.privonor.android.PAYMENT_REDIRECT_RELAUNCH_ENABLED";

    static boolean isRedirectAppRelaunchEnabled(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            // containsKey is checked first, so a missing meta-data entry falls through to the
            // stored preference instead of returning false.
            if (meta != null && meta.containsKey(META_DATA_KEY)) {
                return meta.getBoolean(META_DATA_KEY, false);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Also reached when the package lookup fails.
        return prefs(context).getBoolean(KEY_APP_RELAUNCH_ENABLED, false);
    }

    static void persist(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_APP_RELAUNCH_ENABLED, enabled).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
