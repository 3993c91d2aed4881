/*
 * Stores the "variations" JSON text and sets a preview flag in the SDK preferences.
 * OptimizelyPreview later reads that text back as a JSONArray of objects with variationId and
 * experimentId. Nothing changes in the running app, and no answer is sent.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.Optimizely;
import com.optimizely.Preview.OptimizelyPreview;

import java.util.Map;

/**
 * Takes startPreview {variations}: stores the variations and sets preview mode for the next start.
 */
public class StartPreviewListener implements SocketListener {
    @NonNull
    private final Optimizely optimizely;

    public StartPreviewListener(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        // commit writes synchronously on the main thread, so the data is on disk before the
        // handler returns. toString gives JSON text that JSONArray can parse.
        optimizely.getUserDefaults(optimizely.getCurrentContext()).edit()
                .putString(OptimizelyPreview.kPreviewDataKey, message.get("variations").toString())
                .putBoolean("OptimizelyPreviewMode", true)
                .commit();
        optimizely.verboseLog("StartPreviewListener", "Preview starts with the next launch");
        return null;
    }
}
