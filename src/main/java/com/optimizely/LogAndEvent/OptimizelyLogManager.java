/*
 * Stores each error as a row of the logs table holding the class and the message; the row sender
 * adds the project, platform, SDK version and time.
 */
package com.optimizely.LogAndEvent;

import android.support.annotation.NonNull;

import com.optimizely.Optimizely;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the SDK's error logs and sends them to the log host's /log.
 */
public class OptimizelyLogManager extends OptimizelyRowSender {

    public OptimizelyLogManager(@NonNull Optimizely optimizely, @NonNull OptimizelyDataStore dataStore,
                                @NonNull ThreadPoolExecutor threadPoolExecutor) {
        super(optimizely, dataStore, threadPoolExecutor, OptimizelyDataStore.LOGS_TABLE, "log");
    }

    public void log(@NonNull String className, @NonNull String message) {
        try {
            store(new JSONObject().put("class", className).put("message", message));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void flushLogs() {
        // Sends at once without the backoff rule, unless a send is already running; rows stay
        // stored until they get a 2xx answer.
        flush(false);
    }
}
