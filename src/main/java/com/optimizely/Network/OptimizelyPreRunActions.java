/*
 * Decides at startup whether the SDK may run by fetching the project's actions JSON through the
 * downloader. Network use is allowed on the calling thread for the fetch, and the policy that
 * permitNetwork returned is restored in finally. The answer is false only on a successful response
 * whose JSON has kill true; any IO or parse failure gives true.
 */
package com.optimizely.Network;

import android.os.StrictMode;
import android.support.annotation.NonNull;

import com.optimizely.Optimizely;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the project's kill switch whether the SDK may run.
 */
public final class OptimizelyPreRunActions {
    private static final String kActionsUrl = "https://cdn.optimizely.com/actions/%s.json";

    private OptimizelyPreRunActions() {
    }

    /**
     * @return false only when the kill switch answers {"kill": true}
     */
    public static boolean checkIfOptimizelyShouldRun(@NonNull Optimizely optimizely) {
        StrictMode.ThreadPolicy policy = OptimizelyDownloader.permitNetwork();
        try {
            Response response = optimizely.getDownloader().fetch(String.format(kActionsUrl, optimizely.getProjectId()));
            String body = response.body().string();
            // The && short-circuits, so a failed status such as 404 returns true without parsing
            // its body. A 200 with {} also returns true, because optBoolean defaults to false.
            return !(response.isSuccessful() && new JSONObject(body).optBoolean("kill"));
        } catch (IOException | JSONException e) {
            return true;
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
