/*
 * Ignores the message content and answers with action "screenshot" and the Base64 PNG from
 * OptimizelyScreenshot.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelyScreenshot;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers with a screenshot of the current activity (PNG, Base64).
 */
public class ScreenshotListener implements SocketListener {
    @NonNull
    private final OptimizelyScreenshot screenshot;

    public ScreenshotListener(@NonNull OptimizelyScreenshot screenshot) {
        this.screenshot = screenshot;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", "screenshot");
        // The value is null when there is no foreground activity, because takeScreenshot returns
        // null in that case.
        answer.put("image", screenshot.takeScreenshot());
        return answer;
    }
}
