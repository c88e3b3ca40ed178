/*
 * Stand-in for the maker's payments module: its process-wide analytics tags (SDK name and version,
 * game engine and its version). The stand-in only keeps them.
 */
package com.privonor.android.payments.util;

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
