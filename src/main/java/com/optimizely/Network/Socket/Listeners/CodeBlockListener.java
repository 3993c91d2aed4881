/*
 * Ignores the message content and answers with action "codeBlocks" and whatever describeCodeBlocks
 * returns at that moment.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.CodeBlocks.OptimizelyCodeBlocks;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers getAll with the code blocks that the app made, with their branch names.
 */
public class CodeBlockListener implements SocketListener {
    @NonNull
    private final OptimizelyCodeBlocks codeBlocks;

    public CodeBlockListener(@NonNull OptimizelyCodeBlocks codeBlocks) {
        this.codeBlocks = codeBlocks;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", "codeBlocks");
        // The description is built fresh for each request, so blocks the app makes later show up
        // in the next answer.
        answer.put("codeBlocks", codeBlocks.describeCodeBlocks());
        return answer;
    }
}
