/*
 * Ignores the message content and resets three kinds of editor state in turn: view changes,
 * variable values and code block branches. It sends no answer.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.Optimizely;

import java.util.Map;

/**
 * On getAll, undoes the editor's earlier view changes and clears its variable and code block choices.
 */
public class EditorClearChangesListener implements SocketListener {
    @NonNull
    private final Optimizely optimizely;

    public EditorClearChangesListener(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        // Each call goes through the Optimizely accessors at message time, so it acts on whatever
        // instances are current then.
        optimizely.getViews().undoChanges();
        optimizely.getOptimizelyVariables().clearEditorValues();
        optimizely.getOptimizelyCodeBlocks().clearEditorBranches();
        return null;
    }
}
