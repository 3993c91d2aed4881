package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.Variable.OptimizelyVariables;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers getAll with the live variables that the app made, with their types and values.
 */
public class VariableListener implements SocketListener {
    @NonNull
    private final OptimizelyVariables variables;

    public VariableListener(@NonNull OptimizelyVariables variables) {
        this.variables = variables;
    }

    /**
     * The message contents are not read. The answer is tagged "variables" so the editor can tell
     * it apart from the other getAll answers.
     */
    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", "variables");
        answer.put("variables", variables.describeVariables());
        return answer;
    }
}
