/*
 * Stand-in for the maker's payments module: the process-wide choice of the browser provider for
 * Custom Tabs and Trusted Web Activities. The stand-in page opens no browser, so it drops the app's
 * settings, and it has no built-in blacklist.
 */
package com.privonor.android.payments.ui.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class BrowserUtils {
    private BrowserUtils() {
    }

    public static void setUserBlacklistedProviders(Set<String> providers) {
    }

    public static void setEmbeddedProviderBlacklistEnabled(boolean enabled) {
    }

    public static void setUserBlacklistedTWAProviders(Set<String> providers) {
    }

    public static void setEmbeddedTWAProviderBlacklistEnabled(boolean enabled) {
    }

    public static void setUserProviderWeights(Map<String, Float> weights) {
    }

    public static void setUserFallbackToFirstAvailableTWA(boolean fallback) {
    }

    /** The built-in blacklist of Custom Tabs providers: none in the stand-in. */
    public static Collection<String> getEmbeddedBlacklistedProviders() {
        return Collections.emptySet();
    }

    /** The built-in blacklist of TWA providers: none in the stand-in. */
    public static Collection<String> getEmbeddedBlacklistedTWAProviders() {
        return Collections.emptySet();
    }
}
