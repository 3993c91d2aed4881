/*
 * Answers every message it is registered for, ignoring its content, with action "assets" and the
 * list from getAssetUrls.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.Assets.OptimizelyAssets;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers getAll with the URLs of the images loaded so far.
 */
public class AssetListener implements SocketListener {
    @NonNull
    private final OptimizelyAssets assets;

    public AssetListener(@NonNull OptimizelyAssets assets) {
        this.assets = assets;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", "assets");
        answer.put("assets", assets.getAssetUrls());
        return answer;
    }
}
