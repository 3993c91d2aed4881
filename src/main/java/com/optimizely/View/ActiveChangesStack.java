/*
 * Records edit-mode property changes as a last-in-first-out stack of view, property name and the
 * value the property had before the change. On request, it replays those old values through
 * OptimizelyViews.applyProperty. Popping newest first means a property changed twice ends at its
 * value from before the first change.
 */
package com.optimizely.View;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.optimizely.Optimizely;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The view property changes made in edit mode, each with the value it replaced, so the editor can
 * undo them.
 */
public class ActiveChangesStack {
    @NonNull
    private final Optimizely optimizely;
    /**
     * An ArrayDeque used as a stack: push and pop both work at the head. It has no synchronization
     * of its own.
     */
    @NonNull
    private final Deque<Change> changes = new ArrayDeque<>();

    public ActiveChangesStack(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void push(@NonNull View view, @NonNull String property, @Nullable Object replacedValue) {
        changes.push(new Change(view, property, replacedValue));
    }

    /**
     * Restores the replaced values, newest first.
     */
    public void undoAll(@NonNull OptimizelyViews views) {
        optimizely.verboseLog("ActiveChangesStack", "Undoing %d changes", changes.size());
        // Undoing empties the stack, so a second undoAll with nothing pushed in between restores
        // nothing.
        while (!changes.isEmpty()) {
            Change change = changes.pop();
            views.applyProperty(change.view, change.property, change.replacedValue);
        }
    }

    private static class Change {
        @NonNull
        final View view;
        @NonNull
        final String property;
        @Nullable
        final Object replacedValue;

        Change(@NonNull View view, @NonNull String property, @Nullable Object replacedValue) {
            this.view = view;
            this.property = property;
            this.replacedValue = replacedValue;
        }
    }
}
