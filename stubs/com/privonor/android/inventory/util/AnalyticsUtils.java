/*
 * Stand-in for the maker's inventory module: the analytics tags (SDK, SDK version, game engine and
 * its version) the module would send with its requests. The stand-in talks to no server, so it
 * drops them.
 */
package com.privonor.android.inventory.util;

public final class AnalyticsUtils {
    private AnalyticsUtils() {
    }

    public static void setSdk(String value) {
    }

    public static void setSdkVersion(String value) {
    }

    public static void setGameEngine(String value) {
    }

    public static void setGameEngineVersion(String value) {
    }
}
