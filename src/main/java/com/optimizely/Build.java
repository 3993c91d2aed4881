/*
 * Holds fixed version parts and a platform name, and joins them on each call into dotted version
 * strings.
 */
package com.optimizely;

import android.support.annotation.NonNull;

public final class Build {

    private static final String majorVersion = "1";
    private static final String minorVersion = "3";
    private static final String buildVersion = "1";
    public static final String platform = "android";

    @NonNull
    public static String sdkVersion() {
        // Joins major, minor and build in that order, giving "1.3.1".
        return String.format("%s.%s.%s", majorVersion, minorVersion, buildVersion);
    }

    /**
     * Leaves out the build part, giving "1.3".
     */
    @NonNull
    public static String majorMinorVersion() { return String.format("%s.%s", majorVersion, minorVersion); }
}
