package com.optimizely.JSON;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;

/**
 * A variation of an experiment in the data file: its traffic share, live variable values, code
 * block branches and view changes.
 */
public class OptimizelyVariation {
    @SerializedName("id")
    private String variationId;
    private String description;
    /**
     * This is the traffic share as read from the data file. A missing value reads as 0.
     */
    private double traffic;
    /**
     * Values stay as JsonElement, so numbers, strings and objects all parse into the same map.
     */
    @Nullable
    private Map<String, JsonElement> variables;
    @Nullable
    @SerializedName("code_blocks")
    private Map<String, String> codeBlocks;
    @Nullable
    private Map<String, Map<String, String>> views;

    public String getVariationId() {
        return variationId;
    }

    public String getDescription() {
        return description;
    }

    public double getTraffic() {
        return traffic;
    }

    /**
     * @return live variable key to value
     */
    @NonNull
    public Map<String, JsonElement> getVariables() {
        // The maps from the data file are returned as they are, not copied. Only the empty
        // fallback is immutable.
        return variables == null ? Collections.<String, JsonElement>emptyMap() : variables;
    }

    /**
     * @return code block name to branch name
     */
    @NonNull
    public Map<String, String> getCodeBlocks() {
        return codeBlocks == null ? Collections.<String, String>emptyMap() : codeBlocks;
    }

    /**
     * @return Optimizely id to property to value
     */
    @NonNull
    public Map<String, Map<String, String>> getViews() {
        return views == null ? Collections.<String, Map<String, String>>emptyMap() : views;
    }
}
