/*
 * Sends a goal conversion whose JSON also carries the revenue as an integer count of cents.
 */
package com.optimizely.LogAndEvent.Data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Optimizely;

/**
 * A revenue conversion; the revenue is in cents.
 */
public class OptimizelyRevenueEvent extends OptimizelyEvent {

    public OptimizelyRevenueEvent(@NonNull Optimizely optimizely, @NonNull String goalId,
                                  @Nullable String description, int value) {
        super(optimizely, goalId, description);
        // Put after all base keys; a value of 499 means 4.99.
        put("revenue", value);
    }
}
