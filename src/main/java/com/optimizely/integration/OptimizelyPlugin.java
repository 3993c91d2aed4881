package com.optimizely.integration;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Optimizely;

import org.json.JSONObject;

/**
 * A plugin that the SDK starts once it is enabled, by Optimizely.whitelistPlugin or by the data
 * file's "plugins".
 */
public interface OptimizelyPlugin {
    @NonNull
    String getPluginId();

    /**
     * Called at most once per registry, while it holds its lock. The config may be null.
     */
    void start(@NonNull Optimizely optimizely, @Nullable JSONObject config);
}
