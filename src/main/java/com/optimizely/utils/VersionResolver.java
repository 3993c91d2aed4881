package com.optimizely.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.optimizely.Optimizely;

/**
 * Resolves the version of the app that embeds the SDK.
 */
public class VersionResolver {
    @NonNull
    private final Optimizely optimizely;

    public VersionResolver(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * @return the app's version name, or "" when the package manager does not know it
     */
    @NonNull
    public String getAppVersion() {
        Context context = optimizely.getCurrentContext();
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null. Both that case and an unknown package give "", so callers
            // never get null.
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
