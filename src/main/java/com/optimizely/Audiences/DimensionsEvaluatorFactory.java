package com.optimizely.Audiences;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Optimizely;
import com.optimizely.utils.VersionResolver;

import java.util.Locale;

/**
 * Gives the evaluator of each audience dimension: custom_tag (the values given to
 * Optimizely.setCustomTag), app_version and language (the device locale's).
 */
public class DimensionsEvaluatorFactory {
    @NonNull
    private final Optimizely optimizely;

    public DimensionsEvaluatorFactory(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * @return the dimension's evaluator, or null for an unknown dimension
     */
    @Nullable
    public DimensionEvaluator evaluatorFor(@NonNull String dimension) {
        // Each call returns a new evaluator.
        switch (dimension) {
            case "custom_tag":
                return new DimensionEvaluator() {
                    @Override
                    public boolean matches(@NonNull String name, @NonNull String value) {
                        // Reads the tag when matching, so later setCustomTag calls count. An unset
                        // tag gives null, which never matches.
                        return value.equals(optimizely.getOptimizelyData().getCustomTags().get(name));
                    }
                };
            case "app_version":
                return new DimensionEvaluator() {
                    @Override
                    public boolean matches(@NonNull String name, @NonNull String value) {
                        // An exact, case-sensitive match; the condition's name is ignored.
                        return value.equals(new VersionResolver(optimizely).getAppVersion());
                    }
                };
            case "language":
                return new DimensionEvaluator() {
                    @Override
                    public boolean matches(@NonNull String name, @NonNull String value) {
                        // Case-insensitive and compares the language code only. For example, "EN"
                        // matches an en_US locale, whose getLanguage() is "en".
                        return value.equalsIgnoreCase(Locale.getDefault().getLanguage());
                    }
                };
            default:
                // The caller treats null as a condition that does not match.
                return null;
        }
    }

    /**
     * Tells whether the user matches one condition of a dimension.
     */
    public interface DimensionEvaluator {
        boolean matches(@NonNull String name, @NonNull String value);
    }
}
