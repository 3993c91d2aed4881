/*
 * Creates typed live variables, keeps every one in a registry, and resolves each variable's value
 * when asked. A value comes from the editor's overrides first, then (while the SDK is active) from
 * the active variations of the running experiments in their listed order, and last from the
 * variable's default. The JSON found is converted according to the variable's type string. Setting
 * or clearing editor values reruns every variable's refresh, so a callback fires only when its
 * variable's resolved value differs from the one it last saw. The editor map has its own lock,
 * while the variable list can be iterated during additions.
 */
package com.optimizely.Variable;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.optimizely.Core.OptimizelyData;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the live variables and remembers each one, for the editor to list and set. Values come
 * from the data file as JSON: colors as "#RRGGBB", points {"x", "y"}, rects {"left", "top",
 * "right", "bottom"}.
 */
public class OptimizelyVariables {
    private static final String COMPONENT = "OptimizelyVariables";

    @NonNull
    private final Optimizely optimizely;
    /**
     * A copy-on-write list, so notifyChanges and describeVariables can iterate while another
     * thread calls make. Duplicate keys are allowed, and each instance is kept and refreshed
     * separately.
     */
    @NonNull
    private final List<LiveVariable<?>> variables = new CopyOnWriteArrayList<>();
    /**
     * Editor overrides by variable key. They are read and written only inside
     * synchronized(editorValues), and they take precedence over any variation's value.
     */
    @NonNull
    private final Map<String, JsonElement> editorValues = new HashMap<>();

    public OptimizelyVariables(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    @NonNull
    public LiveVariable<String> stringForKey(@NonNull String key, @Nullable String defaultValue,
                                             @Nullable LiveVariable.Callback<String> callback) {
        return make(key, "string", defaultValue, callback);
    }

    @NonNull
    public LiveVariable<Boolean> booleanForKey(@NonNull String key, @Nullable Boolean defaultValue,
                                               @Nullable LiveVariable.Callback<Boolean> callback) {
        return make(key, "boolean", defaultValue, callback);
    }

    @NonNull
    public LiveVariable<Integer> integerForKey(@NonNull String key, int defaultValue,
                                               @Nullable LiveVariable.Callback<Integer> callback) {
        // The int default is boxed and getAsInt never yields null, so get() on this variable never
        // returns null.
        return make(key, "integer", defaultValue, callback);
    }

    @NonNull
    public LiveVariable<Float> floatForKey(@NonNull String key, float defaultValue,
                                           @Nullable LiveVariable.Callback<Float> callback) {
        return make(key, "float", defaultValue, callback);
    }

    @NonNull
    public LiveVariable<Integer> colorForKey(@NonNull String key, int defaultValue,
                                             @Nullable LiveVariable.Callback<Integer> callback) {
        // The "color" type makes convert parse the JSON string with Color.parseColor, so "#FF0000"
        // resolves to the packed int 0xFFFF0000.
        return make(key, "color", defaultValue, callback);
    }

    @NonNull
    public LiveVariable<Point> pointForKey(@NonNull String key, @Nullable Point defaultValue,
                                           @Nullable LiveVariable.Callback<Point> callback) {
        return make(key, "point", defaultValue, callback);
    }

    @NonNull
    public LiveVariable<Rect> rectForKey(@NonNull String key, @Nullable Rect defaultValue,
                                         @Nullable LiveVariable.Callback<Rect> callback) {
        return make(key, "rect", defaultValue, callback);
    }

    /**
     * @return every variable made, oldest first
     */
    @NonNull
    public List<LiveVariable<?>> getVariables() {
        // Returns the live list itself, so callers see variables made later.
        return variables;
    }

    /**
     * Sets a variable's value from the editor.
     */
    public void setEditorValue(@NonNull String key, @NonNull JsonElement value) {
        // The lock covers only the map write. Callbacks from notifyChanges then run outside it.
        synchronized (editorValues) {
            editorValues.put(key, value);
        }
        notifyChanges();
    }

    public void clearEditorValues() {
        synchronized (editorValues) {
            editorValues.clear();
        }
        notifyChanges();
    }

    /**
     * Tells each variable's callback when its value has changed.
     */
    public void notifyChanges() {
        // Refreshes in creation order, and each refresh reads without marking any experiment
        // viewed.
        for (LiveVariable<?> variable : variables) {
            variable.refresh();
        }
    }

    @NonNull
    private <T> LiveVariable<T> make(@NonNull String key, @NonNull String type, @Nullable T defaultValue,
                                     @Nullable LiveVariable.Callback<T> callback) {
        // The constructor already calls valueOf(this, false), so lastValue starts at the value
        // current at creation. The first refresh fires only after a later change.
        LiveVariable<T> variable = new LiveVariable<>(this, key, type, defaultValue, callback);
        variables.add(variable);
        return variable;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    <T> T valueOf(@NonNull LiveVariable<T> variable, boolean markViewed) {
        JsonElement value;
        synchronized (editorValues) {
            value = editorValues.get(variable.getKey());
        }
        // Variations are consulted only when there is no editor value and the SDK is active. The
        // loop stops at the first experiment whose active variation defines the key, so later
        // experiments with the same key are ignored.
        if (value == null && optimizely.isActive()) {
            for (OptimizelyExperiment experiment : optimizely.getOptimizelyData().getRunningExperiments()) {
                value = experiment.getActiveVariation().getVariables().get(variable.getKey());
                if (value != null) {
                    if (markViewed) {
                        OptimizelyData.markExperimentAsViewedIfNecessary(experiment, optimizely);
                    }
                    break;
                }
            }
        }
        if (value == null) {
            return variable.getDefaultValue();
        }
        // Gson's getAs methods throw RuntimeExceptions on a mismatch. For example, "abc" for an
        // integer throws NumberFormatException, which logs and falls back to the default.
        try {
            return (T) convert(variable.getType(), value);
        } catch (RuntimeException e) {
            optimizely.verboseLog(true, COMPONENT, "Variable %s is not a %s: %s", variable.getKey(),
                    variable.getType(), value);
            return variable.getDefaultValue();
        }
    }

    @NonNull
    private static Object convert(@NonNull String type, @NonNull JsonElement value) {
        // Any type not listed, including "string", falls to getAsString. A point or rect needs a
        // JSON object, and a missing key such as "y" gives null from get and then a
        // NullPointerException, which valueOf catches.
        switch (type) {
            case "boolean":
                return value.getAsBoolean();
            case "integer":
                return value.getAsInt();
            case "float":
                return value.getAsFloat();
            case "color":
                return Color.parseColor(value.getAsString());
            case "point":
                JsonObject point = value.getAsJsonObject();
                return new Point(point.get("x").getAsInt(), point.get("y").getAsInt());
            case "rect":
                JsonObject rect = value.getAsJsonObject();
                return new Rect(rect.get("left").getAsInt(), rect.get("top").getAsInt(),
                        rect.get("right").getAsInt(), rect.get("bottom").getAsInt());
            default:
                return value.getAsString();
        }
    }

    /**
     * @return each variable's key, type and current value, for the editor
     */
    @NonNull
    public List<Map<String, Object>> describeVariables() {
        // Each value goes through String.valueOf, so a null default is described as "null".
        // Reading here never marks an experiment viewed.
        List<Map<String, Object>> described = new ArrayList<>();
        for (LiveVariable<?> variable : variables) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("key", variable.getKey());
            entry.put("type", variable.getType());
            entry.put("value", String.valueOf(valueOf(variable, false)));
            described.add(entry);
        }
        return described;
    }
}
