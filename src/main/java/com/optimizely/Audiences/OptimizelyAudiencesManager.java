package com.optimizely.Audiences;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Optimizely;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides whether the user is in an audience by evaluating its condition tree: lists that start
 * with "and", "or" or "not", and leaves {"dimension", "name", "value"}.
 */
public class OptimizelyAudiencesManager {
    @NonNull
    private final Optimizely optimizely;
    @NonNull
    private final DimensionsEvaluatorFactory evaluatorFactory;

    public OptimizelyAudiencesManager(@NonNull Optimizely optimizely, @NonNull DimensionsEvaluatorFactory evaluatorFactory) {
        this.optimizely = optimizely;
        this.evaluatorFactory = evaluatorFactory;
    }

    /**
     * @param audiences the data file's audiences, as OptimizelyData.getAudiences gives them
     * @return true if the audience exists and the user is in it
     */
    public boolean checkUserForAudience(@NonNull String audienceId, @NonNull Map<String, Object> audiences) {
        Object audience = audiences.get(audienceId);
        // A missing audience, or one that is not a map, is logged and never matches.
        if (!(audience instanceof Map)) {
            optimizely.verboseLog("OptimizelyAudiencesManager", "Unknown audience %s", audienceId);
            return false;
        }
        // Conditions are null when the data file had none, and null evaluates to false.
        return evaluate(((Map) audience).get("conditions"));
    }

    private boolean evaluate(@Nullable Object condition) {
        // Missing fields read as "". A leaf with an unknown dimension is false.
        if (condition instanceof JSONObject) {
            JSONObject leaf = (JSONObject) condition;
            DimensionsEvaluatorFactory.DimensionEvaluator evaluator = evaluatorFactory.evaluatorFor(leaf.optString("dimension"));
            return evaluator != null && evaluator.matches(leaf.optString("name"), leaf.optString("value"));
        }
        // Anything that is neither a leaf nor a list, including null, is false.
        if (!(condition instanceof JSONArray)) {
            return false;
        }
        JSONArray list = (JSONArray) condition;
        String operator = list.optString(0);
        // "not" negates only the second element; any further elements are ignored.
        if ("not".equals(operator)) {
            return !evaluate(list.opt(1));
        }
        // "and" stops at the first false operand and "or" at the first true one. ["and"] alone is
        // true and ["or"] alone is false. Any other operator is always false.
        boolean and = "and".equals(operator);
        for (int i = 1; i < list.length(); i++) {
            boolean result = evaluate(list.opt(i));
            if (and && !result) {
                return false;
            }
            if (!and && result) {
                return "or".equals(operator);
            }
        }
        return and;
    }
}
