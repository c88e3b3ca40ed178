/*
 * Stand-in for the maker's payments module: the process-wide choice of the browser provider for
 * Custom Tabs and Trusted Web Activities. The stand-in page opens no browser; it keeps the app's
 * settings and has no built-in blacklist.
 */
package com.privonor.android.payments.ui.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class BrowserUtils {
    private static volatile Set<String> userBlacklistedProviders;
    private static volatile boolean embeddedProviderBlacklistEnabled = true;
    private static volatile Set<String> userBlacklistedTWAProviders;
    private static volatile boolean embeddedTWAProviderBlacklistEnabled = true;
    private static volatile Map<String, Float> userProviderWeights;
    private static volatile boolean userFallbackToFirstAvailableTWA = true;

    private BrowserUtils() {
    }

    public static void setUserBlacklistedProviders(Set<String> providers) {
        userBlacklistedProviders = providers;
    }

    public static void setEmbeddedProviderBlacklistEnabled(boolean enabled) {
        embeddedProviderBlacklistEnabled = enabled;
    }

    public static void setUserBlacklistedTWAProviders(Set<String> providers) {
        userBlacklistedTWAProviders = providers;
    }

    public static void setEmbeddedTWAProviderBlacklistEnabled(boolean enabled) {
        embeddedTWAProviderBlacklistEnabled = enabled;
    }

    public static void setUserProviderWeights(Map<String, Float> weights) {
        userProviderWeights = weights;
    }

    public static void setUserFallbackToFirstAvailableTWA(boolean fallback) {
        userFallbackToFirstAvailableTWA = fallback;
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
