/*
 * Takes the string key and the raw value from the message, hands them to setEditorValue, and logs
 * the key. It sends no answer.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.Optimizely;
import com.optimizely.Variable.OptimizelyVariables;

import java.util.Map;

/**
 * Takes setVariable {key, value}: the live variable takes that value and its callback hears it.
 */
public class RegisterVariableListener implements SocketListener {
    @NonNull
    private final OptimizelyVariables variables;
    @NonNull
    private final Optimizely optimizely;

    public RegisterVariableListener(@NonNull OptimizelyVariables variables, @NonNull Optimizely optimizely) {
        this.variables = variables;
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        String key = message.get("key").getAsString();
        // The value is passed as a JsonElement without conversion, so a number, a string or an
        // object reaches setEditorValue as the editor sent it.
        variables.setEditorValue(key, message.get("value"));
        optimizely.verboseLog("RegisterVariableListener", "Variable %s set by the editor", key);
        return null;
    }
}
