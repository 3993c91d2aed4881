/*
 * Creates the OptimizelyStorage that an Optimizely instance uses, either over the user-defaults
 * preferences of its current context or, for tests, over null.
 */
package com.optimizely.Core;

import android.support.annotation.NonNull;

import com.optimizely.Optimizely;

/**
 * Makes the storage that an Optimizely instance uses.
 */
public final class OptimizelyStorageFactory {

    private OptimizelyStorageFactory() {
    }

    @NonNull
    public static OptimizelyStorage getTestInstance(@NonNull Optimizely optimizely) {
        // The optimizely argument is not used here.
        return new OptimizelyStorage(null);
    }

    @NonNull
    public static OptimizelyStorage getSharedPreferenceInstance(@NonNull Optimizely optimizely) {
        return new OptimizelyStorage(optimizely.getUserDefaults(optimizely.getCurrentContext()));
    }
}
