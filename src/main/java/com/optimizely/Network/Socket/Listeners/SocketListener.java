package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Acts on one kind of editor message, on the main thread.
 */
public interface SocketListener {
    /**
     * @param message the editor's message, with its "action"
     * @return the answer to send back to the editor, or null for none
     */
    @Nullable
    Map<String, Object> onMessage(@NonNull JsonObject message);
}
