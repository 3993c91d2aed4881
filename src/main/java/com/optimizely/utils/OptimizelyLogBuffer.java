package com.optimizely.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the goals and errors of a preview session, for the preview button to list.
 */
public class OptimizelyLogBuffer {
    @NonNull
    private final List<String> lines = new ArrayList<>();

    public synchronized void goal(@NonNull String line) {
        // Lines are only ever added; nothing here removes them.
        lines.add("Goal: " + line);
    }

    public synchronized void error(@NonNull String line) {
        lines.add("Error: " + line);
    }

    /**
     * @return a copy of the lines, oldest first
     */
    @NonNull
    public synchronized List<String> getLines() {
        // A copy, so callers can iterate while new lines are added.
        return new ArrayList<>(lines);
    }
}
