package com.optimizely;

import android.support.annotation.NonNull;

/**
 * Helper class to determine the current version of the SDK
 */
public final class Build {

    public static final String platform = "android";
    private static final String majorVersion = "1";
    private static final String minorVersion = "2";
    private static final String buildVersion = "0";

    @NonNull
    public static String sdkVersion() {
        // Joins the three parts with dots, so with the values above this returns "1.2.0"; each
        // part stays a string, so nothing is zero-padded.
        return String.format("%s.%s.%s", majorVersion, minorVersion, buildVersion);
    }

    @NonNull
    public static String majorMinorVersion() {
        // Leaves out buildVersion and gives "1.2".
        return String.format("%s.%s", majorVersion, minorVersion);
    }
}
