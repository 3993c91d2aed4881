package com.optimizely.Core;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

/**
 * The SDK's key-value storage: the SDK preferences in an app, none in tests.
 */
public class OptimizelyStorage {
    /**
     * Null when there are no preferences, as in tests.
     */
    @Nullable
    private final SharedPreferences preferences;

    OptimizelyStorage(@Nullable SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
