package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.Optional;

/**
 * Maps the configured payment activity onto the payment page settings of the payments module.
 */
final class ActivityUtils {
    /**
     * Service action of the browsers that can show Custom Tabs and Trusted Web Activities.
     */
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    /**
     * Never null. System and WebView are kept as configured. Custom Tabs and Trusted Web
     * Activities need a browser that offers the Custom Tabs service; without one on the caller's
     * device the page opens in a WebView. Without a configured activity, Custom Tabs are used when
     * such a browser exists, a WebView otherwise.
     */
    @NonNull
    static ConfigWithoutIntegration.Payments.Activity adjustForOptimalActivity(@NonNull Activity caller,
                                                                               @Nullable ConfigWithoutIntegration.Payments.Activity configured) {
        if (configured != null && !(configured instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser)) {
            return configured;
        }
        final boolean customTabsAvailable = !caller.getPackageManager()
                .queryIntentServices(new Intent(ACTION_CUSTOM_TABS_CONNECTION), 0)
                .isEmpty();
        if (!customTabsAvailable) {
            return ConfigWithoutIntegration.Payments.Activity.forWebView();
        }
        return configured != null ? configured : ConfigWithoutIntegration.Payments.Activity.forCustomTabs();
    }

    @NonNull
    static XPayments.ActivityType convActivityToActivityType(@NonNull ConfigWithoutIntegration.Payments.Activity activity) {
        return activity.fold(
                () -> XPayments.ActivityType.SYSTEM,
                () -> XPayments.ActivityType.WEB_VIEW,
                () -> XPayments.ActivityType.CUSTOM_TABS,
                twa -> XPayments.ActivityType.TRUSTED_WEB_ACTIVITY);
    }

    /**
     * Null when the TWA has no image, so the payments module shows its own splash. The default
     * image is the library's splash drawable.
     */
    @Nullable
    static XPayments.TrustedWebActivityImage convertTWAActivityToImage(@NonNull ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity twa) {
        return Optional.ofNullable(twa.getImage())
                .map(image -> image.fold(
                        drawableId -> XPayments.TrustedWebActivityImage.forDrawableId(drawableId.getId()),
                        filepath -> XPayments.TrustedWebActivityImage.forFilepath(filepath.getPath()),
                        () -> XPayments.TrustedWebActivityImage.forDrawableId(R.drawable.privonor_mobile_twa_splash)))
                .orElse(null);
    }
}
