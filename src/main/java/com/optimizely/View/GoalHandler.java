/*
 * Stores view and tap goals through the SDK's events manager. Once a store reports success, it
 * asks the SDK to dispatch queued events, and a failed store triggers no dispatch.
 */
package com.optimizely.View;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.LogAndEvent.Result;
import com.optimizely.Optimizely;

/**
 * Stores the view and tap goals of views and schedules their sending.
 */
public class GoalHandler {
    @NonNull
    private final Optimizely optimizely;

    public GoalHandler(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void handleViewGoal(@NonNull String viewId) {
        dispatchWhenStored(optimizely.getOptimizelyEventsManager().storeGoalDataForViewEvent(viewId));
    }

    public void handleTapGoal(@NonNull String viewId) {
        dispatchWhenStored(optimizely.getOptimizelyEventsManager().storeGoalDataForTouchEvent(viewId));
    }

    /**
     * The stored Long is ignored, and only the success flag decides whether dispatchEvents runs.
     */
    private void dispatchWhenStored(@NonNull Result<Long> stored) {
        stored.then(new Result.Handler<Long>() {
            @Override
            public void onResolve(boolean success, @Nullable Long value) {
                if (success) {
                    optimizely.dispatchEvents();
                }
            }
        });
    }
}
