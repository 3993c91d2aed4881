package com.optimizely;

import android.support.annotation.NonNull;

/**
 * Helper class to get the version of the SDK in different ways
 */
public final class Build {

    public static final String platform = "android";
    private static final String majorVersion = "1";
    private static final String minorVersion = "3";
    private static final String buildVersion = "7";

    @NonNull
    public static String sdkVersion() {
        // Joins the three parts with dots, giving "1.3.7" for the current values; changing any
        // constant changes both version strings.
        return String.format("%s.%s.%s", majorVersion, minorVersion, buildVersion);
    }

    @NonNull
    public static String majorMinorVersion() {
        // Drops the build part, giving "1.3".
        return String.format("%s.%s", majorVersion, minorVersion);
    }
}
