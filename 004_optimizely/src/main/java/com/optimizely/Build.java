package com.optimizely;

import android.support.annotation.NonNull;

public final class Build {

    private static final String majorVersion = "1";
    private static final String minorVersion = "2";
    private static final String buildVersion = "2";

    public static final String platform = "android";

    /**
     * Return SDK version string
     */
    @NonNull
    public static String sdkVersion() {
        // With the constants above this yields "1.2.2"; the parts are strings, so each is inserted
        // as written.
        return String.format("%s.%s.%s", majorVersion, minorVersion, buildVersion);
    }

    /**
     * Return SDK MajorMinor version string.
     */
    @NonNull
    public static String majorMinorVersion() {
        // Drops the build part, giving "1.2".
        return String.format("%s.%s", majorVersion, minorVersion);
    }
}
