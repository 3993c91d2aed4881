package com.optimizely.JSON;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A goal of the data file: what converts (type and event) and the experiments it counts for.
 */
public class OptimizelyGoal {
    /**
     * The id is boxed, so a goal without an id stays null. Callers check for this before building
     * an event.
     */
    private Long id;
    private String type;
    @Nullable
    private String event;
    @Nullable
    @SerializedName("experiment_ids")
    private List<String> experimentIds;

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getEvent() {
        return event;
    }

    @Nullable
    public List<String> getExperimentIds() {
        // This is null when the data file lists none. Unlike OptimizelyExperiment's lists, there
        // is no empty default.
        return experimentIds;
    }
}
