/*
 * Reads viewId and property and sets that property to the message's string value on each view with
 * that id. It sends no answer.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.gson.JsonObject;
import com.optimizely.Optimizely;
import com.optimizely.View.OptimizelyViews;

import java.util.Map;

/**
 * Takes setViewProperty {viewId, property, value}: changes the property of the views with that id.
 */
public class ViewPropertyListener implements SocketListener {
    @NonNull
    private final OptimizelyViews views;
    @NonNull
    private final Optimizely optimizely;

    public ViewPropertyListener(@NonNull OptimizelyViews views, @NonNull Optimizely optimizely) {
        this.views = views;
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        String viewId = message.get("viewId").getAsString();
        String property = message.get("property").getAsString();
        // When no view has the id, the loop does not run and the log line below is still written.
        for (View view : views.findViewsByOptimizelyId(viewId)) {
            // The value is read with getAsString, so a number sent by the editor arrives as its
            // text, for example "12".
            views.setProperty(view, property, message.get("value").getAsString());
        }
        optimizely.verboseLog("ViewPropertyListener", "Set %s of %s", property, viewId);
        return null;
    }
}
