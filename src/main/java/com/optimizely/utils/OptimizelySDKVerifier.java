/*
 * Reports the project's SDK version by fetching a per-project URL on the shared background
 * executor and discarding the response body. A failed request is only logged in verbose mode and
 * is not retried.
 */
package com.optimizely.utils;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.optimizely.Build;
import com.optimizely.Optimizely;

import java.io.IOException;

/**
 * Tells Optimizely which SDK version a project runs, so the dashboard can check the installation.
 */
public final class OptimizelySDKVerifier {
    private static final String kLogHost = "log.optimizely.com";

    private OptimizelySDKVerifier() {
    }

    /**
     * Sends the SDK check in the background.
     */
    public static void verifySDKInstallation(@NonNull final String projectId, @NonNull final String sdkVersion,
                                             @NonNull final Optimizely optimizely) {
        // The request runs on the shared pool so the caller's thread, often the main thread, never
        // waits on the network.
        OptimizelyThreadPoolExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                String url = new Uri.Builder().scheme("https").authority(projectId + "." + kLogHost)
                        .appendPath("sdk")
                        .appendQueryParameter("platform", Build.platform)
                        .appendQueryParameter("version", sdkVersion)
                        .build().toString();
                try {
                    // Only the request matters; closing the body releases the connection.
                    optimizely.getDownloader().fetch(url).body().close();
                } catch (IOException e) {
                    // Only IOException is caught; any other exception ends the task unlogged.
                    optimizely.verboseLog("OptimizelySDKVerifier", "SDK check failed: %s", e.getLocalizedMessage());
                }
            }
        });
    }
}
