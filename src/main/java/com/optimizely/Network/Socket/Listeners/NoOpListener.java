package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Takes an editor message that needs nothing from the device (e.g. highlightView).
 */
public class NoOpListener implements SocketListener {

    /**
     * The action counts as handled, and nothing is sent back to the editor.
     */
    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        return null;
    }
}
