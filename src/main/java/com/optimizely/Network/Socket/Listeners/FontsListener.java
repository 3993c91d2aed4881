/*
 * Ignores the message content and answers with action "fonts" and the names that the fonts manager
 * reports.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.Optimizely;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers getAll with the names of the app's asset fonts.
 */
public class FontsListener implements SocketListener {
    @NonNull
    private final Optimizely optimizely;

    public FontsListener(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", "fonts");
        // The names are read on each request, so the answer reflects the fonts manager's state at
        // that moment.
        answer.put("fonts", optimizely.getFontsManager().getFontNames());
        return answer;
    }
}
