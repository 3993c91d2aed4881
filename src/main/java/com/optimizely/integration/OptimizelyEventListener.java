package com.optimizely.integration;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Hears what the SDK does, for example to pass experiment data on to an analytics tool.
 */
public interface OptimizelyEventListener {
    /**
     * Called synchronously by IntegrationEventsDispatcher, in the order listeners were added.
     */
    void onOptimizelyStarted();

    void onOptimizelyFailedToStart(@NonNull String errorMessage);

    void onOptimizelyExperimentVisited(@NonNull OptimizelyExperimentData experimentState);

    void onOptimizelyEditorEnabled();

    /**
     * affectedExperiments holds one entry per experiment the goal counts for.
     */
    void onGoalTriggered(@NonNull String description, @NonNull List<OptimizelyExperimentData> affectedExperiments);
}
