/*
 * Ignores the message content, logs the request, and answers with action "viewHierarchy" and the
 * tree from getViewHierarchy.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.Optimizely;
import com.optimizely.View.OptimizelyViews;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers getAll with the current activity's view tree.
 */
public class ViewsHierarchyListener implements SocketListener {
    @NonNull
    private final OptimizelyViews views;
    @NonNull
    private final Optimizely optimizely;

    public ViewsHierarchyListener(@NonNull OptimizelyViews views, @NonNull Optimizely optimizely) {
        this.views = views;
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        optimizely.verboseLog("ViewsHierarchyListener", "Sending the view hierarchy");
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", "viewHierarchy");
        // The hierarchy is read on each request, so it reflects the views as they are when this
        // runs on the main thread.
        answer.put("hierarchy", views.getViewHierarchy());
        return answer;
    }
}
