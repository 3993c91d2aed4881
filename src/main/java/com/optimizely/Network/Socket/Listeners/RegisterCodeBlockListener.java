/*
 * Reads the string members blockName and branchName, passes them to setEditorBranch, and logs the
 * choice. It sends no answer. The editor branch set here can be cleared by
 * EditorClearChangesListener.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.CodeBlocks.OptimizelyCodeBlocks;
import com.optimizely.Optimizely;

import java.util.Map;

/**
 * Takes setCodeTest {blockName, branchName}: the block runs that branch from now on.
 */
public class RegisterCodeBlockListener implements SocketListener {
    @NonNull
    private final OptimizelyCodeBlocks codeBlocks;
    @NonNull
    private final Optimizely optimizely;

    public RegisterCodeBlockListener(@NonNull OptimizelyCodeBlocks codeBlocks, @NonNull Optimizely optimizely) {
        this.codeBlocks = codeBlocks;
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        // Both members are read with getAsString, so the editor has to send them as JSON strings
        // or primitives.
        String blockName = message.get("blockName").getAsString();
        String branchName = message.get("branchName").getAsString();
        codeBlocks.setEditorBranch(blockName, branchName);
        // The message is logged without the error flag, unlike the lookup failures logged
        // elsewhere.
        optimizely.verboseLog("RegisterCodeBlockListener", "Code block %s runs %s", blockName, branchName);
        return null;
    }
}
