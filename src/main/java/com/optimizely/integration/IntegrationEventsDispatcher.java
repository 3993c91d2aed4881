/*
 * Fans each SDK event out to every registered listener and builds the experiment snapshot that
 * listeners receive. Listeners sit in a copy-on-write list, so each send walks a snapshot in
 * registration order, and an add or remove made during a send only affects later sends.
 * getStateForExperiment is static: it reads the experiment and the stored visit data into a new
 * OptimizelyExperimentData, which the send methods then pass on.
 */
package com.optimizely.integration;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Core.OptimizelyData;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.Optimizely;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells every OptimizelyEventListener what the SDK does.
 */
public class IntegrationEventsDispatcher {
    /**
     * Replaces OptimizelyExperiment.STATE_PREFIX at the front of an experiment's state, so the
     * suffix after it, such as Running, ends up as "optimizelyExperimentDataStateRunning".
     */
    private static final String kStatePrefix = "optimizelyExperimentDataState";

    @NonNull
    private final Optimizely optimizely;
    @NonNull
    private final List<OptimizelyEventListener> listeners = new CopyOnWriteArrayList<>();

    public IntegrationEventsDispatcher(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void addListener(@Nullable OptimizelyEventListener listener) {
        // Null is ignored, and the contains check keeps one entry per listener by equals, so
        // registering the same listener twice still delivers each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(@Nullable OptimizelyEventListener listener) {
        // Removing null or a listener that was never added leaves the list unchanged.
        listeners.remove(listener);
    }

    public void sendOptimizelyStarted() {
        for (OptimizelyEventListener listener : listeners) {
            listener.onOptimizelyStarted();
        }
    }

    public void sendOptimizelyFailedToStart(@NonNull String errorMessage) {
        for (OptimizelyEventListener listener : listeners) {
            listener.onOptimizelyFailedToStart(errorMessage);
        }
    }

    public void sendOptimizelyEditorEnabled() {
        for (OptimizelyEventListener listener : listeners) {
            listener.onOptimizelyEditorEnabled();
        }
    }

    public void sendGoalTriggeredEvent(@NonNull String description,
                                       @NonNull List<OptimizelyExperimentData> affectedExperiments) {
        for (OptimizelyEventListener listener : listeners) {
            // One list instance is handed to every listener in turn, not a copy per listener.
            listener.onGoalTriggered(description, affectedExperiments);
        }
    }

    public void sendExperimentVisited(@NonNull OptimizelyExperimentData experimentData) {
        // Logged once per visit, before any listener runs.
        optimizely.verboseLog("IntegrationEventsDispatcher", "Experiment %s visited", experimentData.experimentId);
        for (OptimizelyEventListener listener : listeners) {
            listener.onOptimizelyExperimentVisited(experimentData);
        }
    }

    /**
     * @return what a listener learns of the experiment
     */
    @NonNull
    public static OptimizelyExperimentData getStateForExperiment(@NonNull OptimizelyData data,
                                                                 @NonNull OptimizelyExperiment experiment) {
        OptimizelyExperimentData experimentData = new OptimizelyExperimentData();
        experimentData.experimentId = experiment.getExperimentId();
        experimentData.experimentName = experiment.getDescription();
        OptimizelyVariation variation = experiment.getActiveVariation();
        // Without an active variation, variationId and variationName stay null.
        if (variation != null) {
            experimentData.variationId = variation.getVariationId();
            experimentData.variationName = variation.getDescription();
        }
        // Cuts off as many leading characters as STATE_PREFIX has, without checking that the state
        // really starts with it; a state shorter than the prefix makes substring throw.
        experimentData.state = kStatePrefix
                + experiment.getState().substring(OptimizelyExperiment.STATE_PREFIX.length());
        // visitedEver comes from the stored OptimizelyData, keyed by experiment id, not from the
        // experiment object.
        experimentData.visitedEver = data.isVisitedEver(experiment.getExperimentId());
        return experimentData;
    }
}
