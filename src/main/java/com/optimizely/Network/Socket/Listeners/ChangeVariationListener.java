/*
 * Gson turns the message's "variation" member into an OptimizelyVariation, and the listener
 * applies it in three steps. View changes come first and only when visual experiments are enabled.
 * Then each code block entry sets an editor branch, and each variable entry sets an editor value.
 * It sends no answer.
 */
package com.optimizely.Network.Socket.Listeners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.optimizely.CodeBlocks.OptimizelyCodeBlocks;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.Optimizely;
import com.optimizely.Variable.OptimizelyVariables;
import com.optimizely.View.OptimizelyViews;

import java.util.Map;

/**
 * Takes changeVariation {variation}: applies a whole data-file variation, its view changes, code block branches and variable values.
 */
public class ChangeVariationListener implements SocketListener {
    @NonNull
    private final OptimizelyViews views;
    @NonNull
    private final OptimizelyCodeBlocks codeBlocks;
    @NonNull
    private final OptimizelyVariables variables;
    @NonNull
    private final Optimizely optimizely;

    public ChangeVariationListener(@NonNull OptimizelyViews views, @NonNull OptimizelyCodeBlocks codeBlocks,
                                   @NonNull OptimizelyVariables variables, @NonNull Optimizely optimizely) {
        this.views = views;
        this.codeBlocks = codeBlocks;
        this.variables = variables;
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        OptimizelyVariation variation = new Gson().fromJson(message.get("variation"), OptimizelyVariation.class);
        // When visual experiments are off, the views stay unchanged, but the code block branches
        // and variable values below are still applied.
        if (optimizely.isVisualExperimentsEnabled()) {
            views.applyChanges(variation.getViews());
        }
        for (Map.Entry<String, String> block : variation.getCodeBlocks().entrySet()) {
            // Each entry maps a block name to a branch name. This is the same setEditorBranch call
            // that RegisterCodeBlockListener makes for a single block.
            codeBlocks.setEditorBranch(block.getKey(), block.getValue());
        }
        for (Map.Entry<String, JsonElement> variable : variation.getVariables().entrySet()) {
            // The value stays a raw JsonElement, so its JSON type reaches setEditorValue
            // unchanged.
            variables.setEditorValue(variable.getKey(), variable.getValue());
        }
        return null;
    }
}
