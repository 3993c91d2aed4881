/*
 * Holds one experiment that Gson parses from the data file, plus two runtime fields that Gson
 * skips because they are transient: the variation this user was bucketed into and a state string.
 * When the data file omits a list, its getter returns an empty immutable list, so callers never
 * see null.
 */
package com.optimizely.JSON;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * An experiment of the data file, with the variation this user is bucketed into and its state.
 */
public class OptimizelyExperiment {
    public static final String STATE_PREFIX = "ExperimentState";
    public static final String STATE_DISABLED = STATE_PREFIX + "Disabled";
    public static final String STATE_PENDING = STATE_PREFIX + "Pending";
    /**
     * Each state starts with STATE_PREFIX, so STATE_RUNNING is "ExperimentStateRunning".
     */
    public static final String STATE_RUNNING = STATE_PREFIX + "Running";

    @SerializedName("id")
    private String experimentId;
    private String description;
    private String status;
    @SerializedName("activation_mode")
    private String activationMode;
    @Nullable
    @SerializedName("audience_ids")
    private List<String> audienceIds;
    @Nullable
    private List<OptimizelyVariation> variations;

    @Nullable
    private transient OptimizelyVariation activeVariation;
    /**
     * Starts as disabled for every parsed experiment until setState changes it.
     */
    @NonNull
    private transient String state = STATE_DISABLED;

    public String getExperimentId() {
        return experimentId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return true when the experiment is running in the dashboard
     */
    public boolean isActive() {
        // Case-sensitive match on the dashboard status; a missing status gives false.
        return "Running".equals(status);
    }

    public boolean isManual() {
        return "manual".equals(activationMode);
    }

    @NonNull
    public List<String> getAudienceIds() {
        // Returns the parsed list itself, so changes to it change this experiment.
        return audienceIds == null ? Collections.<String>emptyList() : audienceIds;
    }

    @NonNull
    public List<OptimizelyVariation> getVariations() {
        return variations == null ? Collections.<OptimizelyVariation>emptyList() : variations;
    }

    @Nullable
    public OptimizelyVariation getVariation(@Nullable String variationId) {
        for (OptimizelyVariation variation : getVariations()) {
            // String.equals(null) is false, so a null variationId matches nothing and the method
            // returns null.
            if (variation.getVariationId().equals(variationId)) {
                return variation;
            }
        }
        return null;
    }

    public OptimizelyVariation getActiveVariation() {
        return activeVariation;
    }

    public void setActiveVariation(@Nullable OptimizelyVariation activeVariation) {
        this.activeVariation = activeVariation;
    }

    /**
     * @return one of STATE_DISABLED, STATE_PENDING and STATE_RUNNING
     */
    @NonNull
    public String getState() {
        return state;
    }

    public void setState(@NonNull String state) {
        this.state = state;
    }
}
