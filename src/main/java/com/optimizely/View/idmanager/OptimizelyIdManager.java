/*
 * Maps views to Optimizely ids in a WeakHashMap so the map does not keep views alive, and falls
 * back to the resource entry name of the view's Android id. setOptimizelyId pushes one id down to
 * a view and all its current descendants. getOptimizelyId prefers that set id over the resource
 * name.
 */
package com.optimizely.View.idmanager;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.optimizely.Optimizely;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gives views their Optimizely ids: the id set by the app, else the view's resource entry name.
 */
public class OptimizelyIdManager {
    @NonNull
    private final Optimizely optimizely;
    /**
     * Entries disappear once their view is no longer reachable elsewhere. The map has no
     * synchronization of its own.
     */
    @NonNull
    private final Map<View, String> optimizelyIds = new WeakHashMap<>();

    public OptimizelyIdManager(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * Sets the id of a view, and of each descendant of a ViewGroup.
     */
    public void setOptimizelyId(@NonNull String optimizelyId, @Nullable View viewOrParent) {
        if (viewOrParent == null) {
            optimizely.verboseLog(true, "OptimizelyIdManager", "Cannot set id %s on a null view", optimizelyId);
            return;
        }
        // Only children present now get the id; views added later fall back to their resource
        // name.
        optimizelyIds.put(viewOrParent, optimizelyId);
        if (viewOrParent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) viewOrParent;
            for (int i = 0; i < group.getChildCount(); i++) {
                setOptimizelyId(optimizelyId, group.getChildAt(i));
            }
        }
    }

    @Nullable
    public String getOptimizelyId(@NonNull View view) {
        String optimizelyId = optimizelyIds.get(view);
        // A view with no set id and NO_ID yields null. A view with id R.id.title and no set id
        // yields "title".
        if (optimizelyId != null || view.getId() == View.NO_ID) {
            return optimizelyId;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
