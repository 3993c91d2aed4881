package com.optimizely.crashreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Optimizely;
import com.optimizely.utils.VersionResolver;

/**
 * Watches for crashes that come from the SDK's own code: such a crash records the app version, so
 * that the SDK stays off on this version, and is reported. Every crash is passed on to the app's
 * handler.
 */
public class OptimizelyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String kCrashedVersionKey = "OptimizelyCrashedAppVersion";
    private static final String COMPONENT = "OptimizelyUncaughtExceptionHandler";

    @NonNull
    private final Optimizely optimizely;
    @Nullable
    private final Thread.UncaughtExceptionHandler appHandler;

    private OptimizelyUncaughtExceptionHandler(@NonNull Optimizely optimizely,
                                               @Nullable Thread.UncaughtExceptionHandler appHandler) {
        this.optimizely = optimizely;
        this.appHandler = appHandler;
    }

    /**
     * Becomes the default handler, keeping the current one to pass crashes on to.
     */
    public static void start(@NonNull Optimizely optimizely) {
        Thread.UncaughtExceptionHandler current = optimizely.getUncaughtExceptionHandler();
        // On a second start the original app handler is kept, so the handler never passes crashes
        // on to itself.
        if (current instanceof OptimizelyUncaughtExceptionHandler) {
            current = ((OptimizelyUncaughtExceptionHandler) current).appHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(new OptimizelyUncaughtExceptionHandler(optimizely, current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (isFromOptimizely(ex)) {
            optimizely.getUserDefaults(optimizely.getCurrentContext()).edit()
                    .putString(kCrashedVersionKey, new VersionResolver(optimizely).getAppVersion()).commit();
            optimizely.errorInComponent(COMPONENT, ex.getClass().getName(), "The SDK crashed: %s",
                    String.valueOf(ex.getMessage()));
        }
        // Every crash reaches the app's handler, whether or not it came from the SDK. With no app
        // handler it goes no further here.
        if (appHandler != null) {
            appHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * @return true when the innermost frame of the root cause that is not the platform's is the SDK's
     */
    private static boolean isFromOptimizely(@NonNull Throwable ex) {
        Throwable root = ex;
        // Follows causes to the innermost, stopping at a cause that is its own cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        for (StackTraceElement frame : root.getStackTrace()) {
            String className = frame.getClassName();
            // The first frame outside these platform packages decides. For frames
            // android.view.View then com.optimizely.X the result is true; an app frame first gives
            // false. A trace of only platform frames gives false.
            if (!className.matches("(java|javax|android|dalvik|com\\.android|libcore|sun)\\..*")) {
                return className.startsWith("com.optimizely.");
            }
        }
        return false;
    }
}
