/*
 * Builds the JSON body of a conversion: the project, user, description and a whole-second time,
 * then one x-prefixed key for each affected experiment holding its active variation id. Alongside
 * the JSON it collects the integration data of each such experiment. The public constructor finds
 * those experiments by matching the goal id against the data file's goals and keeping the running
 * experiments that the goal lists. Subclasses pass their own list instead and then add keys with
 * put.
 */
package com.optimizely.LogAndEvent.Data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Core.OptimizelyData;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyGoal;
import com.optimizely.Optimizely;
import com.optimizely.integration.IntegrationEventsDispatcher;
import com.optimizely.integration.OptimizelyExperimentData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversion of a goal, with the variation of each running experiment that the goal counts for
 * (as x{experimentId} = variationId).
 */
public class OptimizelyEvent {
    @NonNull
    private final JSONObject json = new JSONObject();
    @NonNull
    private final List<OptimizelyExperimentData> affectedExperimentData = new ArrayList<>();

    public OptimizelyEvent(@NonNull Optimizely optimizely, @NonNull String goalId, @Nullable String description) {
        this(optimizely, description, experimentsOfGoal(optimizely.getOptimizelyData(), goalId));
        put("goal_id", goalId);
    }

    protected OptimizelyEvent(@NonNull Optimizely optimizely, @Nullable String description,
                              @NonNull List<OptimizelyExperiment> experiments) {
        put("project_id", optimizely.getProjectId());
        put("user_id", optimizely.instanceGetUserId(optimizely.getCurrentContext()));
        put("description", description);
        // Seconds as a string: 12345678 ms gives "12345".
        put("time", Long.toString(System.currentTimeMillis() / 1000));
        for (OptimizelyExperiment experiment : experiments) {
            // For experiment 7 whose active variation is 15, the key is "x7" and its value is
            // "15".
            put("x" + experiment.getExperimentId(), experiment.getActiveVariation().getVariationId());
            affectedExperimentData.add(
                    IntegrationEventsDispatcher.getStateForExperiment(optimizely.getOptimizelyData(), experiment));
        }
    }

    @NonNull
    private static List<OptimizelyExperiment> experimentsOfGoal(@NonNull OptimizelyData data, @NonNull String goalId) {
        List<OptimizelyExperiment> experiments = new ArrayList<>();
        for (OptimizelyGoal goal : data.getGoals()) {
            // Goal ids are Longs, so goalId must be their decimal text, such as "42"; a goal
            // without experiment ids adds nothing.
            if (goalId.equals(String.valueOf(goal.getId())) && goal.getExperimentIds() != null) {
                for (OptimizelyExperiment running : data.getRunningExperiments()) {
                    if (goal.getExperimentIds().contains(running.getExperimentId())) {
                        experiments.add(running);
                    }
                }
            }
        }
        return experiments;
    }

    protected void put(@NonNull String key, @Nullable Object value) {
        try {
            // org.json removes the key when value is null, so a null description leaves no
            // description key; a later put with the same key overwrites the earlier value.
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @NonNull
    public String getJSON() {
        return json.toString();
    }

    /**
     * @return the running experiments that this conversion counts for
     */
    @NonNull
    public List<OptimizelyExperimentData> getAffectedExperimentData() {
        return affectedExperimentData;
    }
}
