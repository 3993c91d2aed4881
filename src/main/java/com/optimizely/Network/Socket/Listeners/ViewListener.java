/*
 * Looks up views by the string viewId and answers with action "view" and a description of the
 * first match. When nothing matches, the answer carries null and an error is logged.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.gson.JsonObject;
import com.optimizely.Optimizely;
import com.optimizely.View.OptimizelyViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers getView {viewId} with the description of the view that has that Optimizely id.
 */
public class ViewListener implements SocketListener {
    @NonNull
    private final OptimizelyViews views;
    @NonNull
    private final Optimizely optimizely;

    public ViewListener(@NonNull OptimizelyViews views, @NonNull Optimizely optimizely) {
        this.views = views;
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        String viewId = message.get("viewId").getAsString();
        List<View> found = views.findViewsByOptimizelyId(viewId);
        // The error is logged, but an answer is still built, so the editor always gets a reply.
        if (found.isEmpty()) {
            optimizely.verboseLog(true, "ViewListener", "No view with id %s", viewId);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", "view");
        // When several views share the id, only the first one in the list is described.
        answer.put("view", found.isEmpty() ? null : views.describe(found.get(0)));
        return answer;
    }
}
