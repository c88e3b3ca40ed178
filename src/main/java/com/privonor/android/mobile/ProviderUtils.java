/*
 * Returns the two embedded provider blacklists from BrowserUtils as unmodifiable sets. A failure
 * while fetching or copying is logged as a warning and replaced by an empty set.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.ui.utils.BrowserUtils;

import java.util.Collections;
import java.util.Set;

public final class ProviderUtils {
    private ProviderUtils() {
    }

    public static Set<String> getInternalProviderBlacklist() {
        try {
            // Set.copyOf throws on a null collection or a null element, so such input also ends in
            // the empty-set fallback.
            return Set.copyOf(BrowserUtils.getEmbeddedBlacklistedProviders());
        } catch (final Exception ex) {
            Logger.warnD("Failed to get the internal provider blacklist", ex);
            return Collections.emptySet();
        }
    }

    public static Set<String> getInternalTWAProviderBlacklist() {
        try {
            return Set.copyOf(BrowserUtils.getEmbeddedBlacklistedTWAProviders());
        } catch (final Exception ex) {
            Logger.warnD("Failed to get the internal TWA provider blacklist", ex);
            return Collections.emptySet();
        }
    }
}
