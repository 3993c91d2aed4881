package com.optimizely.LogAndEvent.Data;

import android.support.annotation.NonNull;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.Optimizely;

import java.util.Collections;

/**
 * Records that the user has seen an experiment, naming the experiment and its variation.
 */
public class OptimizelyVisitorEvent extends OptimizelyEvent {

    public OptimizelyVisitorEvent(@NonNull Optimizely optimizely, @NonNull OptimizelyExperiment experiment) {
        // "visitor" is the description. The experiment is passed directly, so its x-key is set
        // whether or not it is running. No goal_id is added.
        super(optimizely, "visitor", Collections.singletonList(experiment));
        put("experiment_id", experiment.getExperimentId());
        put("variation_id", experiment.getActiveVariation().getVariationId());
    }
}
