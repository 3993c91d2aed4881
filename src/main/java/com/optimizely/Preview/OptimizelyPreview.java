package com.optimizely.Preview;

import android.support.annotation.NonNull;

import com.optimizely.Optimizely;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the variations that the editor chose for preview (stored in the SDK preferences by
 * StartPreviewListener) and runs them.
 */
public class OptimizelyPreview {
    /**
     * Preference key under which the editor's chosen preview variations are stored as a JSON
     * array.
     */
    public static final String kPreviewDataKey = "OptimizelyPreviewData";

    @NonNull
    private final Optimizely optimizely;
    @NonNull
    private final Map<String, String> experimentsToVariations = new HashMap<>();

    public OptimizelyPreview(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * @return false when no preview variations are stored
     */
    public boolean loadPreviewData() {
        String stored = optimizely.getUserDefaults(optimizely.getCurrentContext()).getString(kPreviewDataKey, null);
        if (stored == null) {
            return false;
        }
        try {
            JSONArray variations = new JSONArray(stored);
            for (int i = 0; i < variations.length(); i++) {
                JSONObject variation = variations.getJSONObject(i);
                // Each variation is sent for preview as soon as it is read, so if a later entry
                // fails to parse, the earlier ones stay applied and stay in the map.
                optimizely.getOptimizelyData().previewVariationForExperiment(variation.getString("variationId"),
                        variation.getString("experimentId"));
                // The names are read with optString, so a missing name does not stop the load the
                // way a missing id does. A repeated experiment name keeps only the last variation
                // name.
                experimentsToVariations.put(variation.optString("experimentName"), variation.optString("variationName"));
            }
        } catch (JSONException e) {
            optimizely.verboseLog(true, "OptimizelyPreview", "Unreadable preview data: %s", e.getLocalizedMessage());
            return false;
        }
        // A stored empty array returns false, the same as having no data.
        return !experimentsToVariations.isEmpty();
    }

    /**
     * @return experiment name to variation name of the previewed variations
     */
    @NonNull
    public Map<String, String> getHumanReadableExperimentsToVariations() {
        return experimentsToVariations;
    }
}
