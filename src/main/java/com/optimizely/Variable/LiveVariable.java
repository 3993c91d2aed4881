package com.optimizely.Variable;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A variable whose value the running variation or the editor sets; get() reads the current value.
 */
public class LiveVariable<T> {
    @NonNull
    private final OptimizelyVariables variables;
    @NonNull
    private final String key;
    @NonNull
    private final String type;
    @Nullable
    private final T defaultValue;
    @Nullable
    private final Callback<T> callback;
    @Nullable
    private T lastValue;

    LiveVariable(@NonNull OptimizelyVariables variables, @NonNull String key, @NonNull String type,
                 @Nullable T defaultValue, @Nullable Callback<T> callback) {
        this.variables = variables;
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.callback = callback;
        // This is seeded with markViewed false, so creating a variable does not count an
        // experiment as viewed. A refresh then calls back only when the value actually changes.
        this.lastValue = variables.valueOf(this, false);
    }

    /**
     * @return the editor's value, else, while the SDK is active, the first running variation's (that
     * experiment counts as viewed), else the default
     */
    @Nullable
    public T get() {
        // Reading with markViewed true counts the experiment that supplied the value as viewed.
        return variables.valueOf(this, true);
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @Nullable
    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Tells the callback if the value has changed since it was last read here.
     */
    void refresh() {
        // Reading with markViewed false means a refresh never counts a view.
        T value = variables.valueOf(this, false);
        // This comparison is null-safe and uses equals. A new Point or Rect with the same contents
        // therefore does not trigger the callback.
        if (value == null ? lastValue != null : !value.equals(lastValue)) {
            lastValue = value;
            if (callback != null) {
                callback.onChange(key, value);
            }
        }
    }

    /**
     * Hears a variable's new value when the editor or a data file reload changes it.
     */
    public interface Callback<T> {
        void onChange(@NonNull String variableKey, @Nullable T newValue);
    }
}
