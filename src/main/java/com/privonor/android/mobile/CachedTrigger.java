package com.privonor.android.mobile;

/**
 * The trigger the Google Play client fires when the device no longer suits it, handed to the
 * Google Play impls. Those impls are still TODO and set no callback, so nothing
 * takes the triggers and none is kept.
 */
final class CachedTrigger {

    public void trigger() {
    }
}
