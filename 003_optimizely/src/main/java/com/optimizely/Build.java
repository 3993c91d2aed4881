package com.optimizely;

import android.support.annotation.NonNull;

final public class Build {

    private static final String majorVersion = "1";
    private static final String minorVersion = "2";
    private static final String buildVersion = "4";

    public static final String platform = "android";

    /**
     * Get the sdk version.
     * @return Complete sdk version string composed by major.minor.build
     */
    @NonNull
    public static String sdkVersion() {
        // Joins the three parts with dots, so the current values give "1.2.4"; changing any part
        // constant changes this result.
        return  majorVersion + "." + minorVersion + "." + buildVersion;
    }

    /**
     * Get the sdk major and minor version.
     * @return sdk version without the build number
     */
    @NonNull
    public static String majorMinorVersion() {
        // Leaves out buildVersion, giving "1.2" for the current values.
        return  majorVersion + "." + minorVersion;
    }

}
