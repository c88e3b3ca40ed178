/*
 * Stand-in for the maker's store module: the analytics tags (SDK, SDK version, game engine and its
 * version) the module would send with its requests. Kept here only.
 */
package com.privonor.android.store.util;

public final class AnalyticsUtils {
    private static volatile String sdk;
    private static volatile String sdkVersion;
    private static volatile String gameEngine;
    private static volatile String gameEngineVersion;

    private AnalyticsUtils() {
    }

    public static void setSdk(String value) {
        sdk = value;
    }

    public static void setSdkVersion(String value) {
        sdkVersion = value;
    }

    public static void setGameEngine(String value) {
        gameEngine = value;
    }

    public static void setGameEngineVersion(String value) {
        gameEngineVersion = value;
    }
}
