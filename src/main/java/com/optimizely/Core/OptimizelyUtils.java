package com.optimizely.Core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.optimizely.Optimizely;
import com.optimizely.crashreporting.OptimizelyUncaughtExceptionHandler;
import com.optimizely.utils.VersionResolver;

/**
 * Small helpers about the app and the device.
 */
public final class OptimizelyUtils {

    private OptimizelyUtils() {
    }

    /**
     * @return true when the package manager names an installer, i.e. the app came from a store
     */
    public static boolean isAppStoreApp(@NonNull Context context) {
        // An install with no recorded installer package, such as one pushed through adb, gives
        // false.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName()) != null;
    }

    /**
     * @return a name of this device for the editor
     */
    @NonNull
    public static String deviceId() {
        // This is not unique: two phones of the same maker and model give the same string.
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /**
     * @return true when the SDK crashed on the current version of the app
     */
    public static boolean isDisabled(@NonNull Optimizely optimizely, @NonNull VersionResolver versionResolver) {
        // This reads the app version that the crash handler stored. The null default means no
        // crash was recorded, so the SDK stays enabled.
        String crashedVersion = optimizely.getUserDefaults(optimizely.getCurrentContext())
                .getString(OptimizelyUncaughtExceptionHandler.kCrashedVersionKey, null);
        // Only an exact match disables the SDK. After the app is updated, the version differs and
        // the SDK runs again.
        return crashedVersion != null && crashedVersion.equals(versionResolver.getAppVersion());
    }
}
