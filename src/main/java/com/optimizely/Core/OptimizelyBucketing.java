package com.optimizely.Core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.Optimizely;

import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Buckets the user into one variation of an experiment: a stable hash of the user id and the
 * experiment id picks a variation by relative traffic, so the same user keeps the same variation.
 */
public class OptimizelyBucketing {
    /**
     * 2^32, one more than the largest CRC32 value, so the hash divided by it lies in [0, 1).
     */
    private static final double kHashSpace = 4294967296.0;

    @NonNull
    private final Optimizely optimizely;

    public OptimizelyBucketing(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * @return the user's variation, or null for an experiment without variations
     */
    @Nullable
    public OptimizelyVariation bucketUser(@NonNull OptimizelyExperiment experiment) {
        List<OptimizelyVariation> variations = experiment.getVariations();
        if (variations.isEmpty()) {
            return null;
        }
        double totalTraffic = 0;
        for (OptimizelyVariation variation : variations) {
            totalTraffic += variation.getTraffic();
        }
        CRC32 hash = new CRC32();
        String userId = optimizely.instanceGetUserId(optimizely.getCurrentContext());
        // Both ids go into the hash, so one user can get different variations in different
        // experiments.
        hash.update((userId + experiment.getExperimentId()).getBytes(Charset.forName("UTF-8")));
        // Example: traffic 3000 and 7000, and a hash of 2^31, give 0.5 × 10000 = 5000. Subtracting
        // 3000 leaves 2000, and subtracting 7000 goes below 0, so the second variation is chosen.
        double point = hash.getValue() / kHashSpace * totalTraffic;
        for (OptimizelyVariation variation : variations) {
            point -= variation.getTraffic();
            if (point < 0) {
                return variation;
            }
        }
        // Reached when the total traffic is 0: the point stays 0 and is never below it, so the
        // first variation is used.
        return variations.get(0);
    }
}
