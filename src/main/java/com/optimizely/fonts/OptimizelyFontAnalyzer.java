package com.optimizely.fonts;

import android.support.annotation.NonNull;

import com.optimizely.Optimizely;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the font files that the app ships under its assets' "fonts/".
 */
public class OptimizelyFontAnalyzer {
    static final String kFontsFolder = "fonts";

    @NonNull
    private final Optimizely optimizely;

    public OptimizelyFontAnalyzer(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * @return the .ttf and .otf file names in the fonts folder
     */
    @NonNull
    public List<String> findFontFiles() {
        List<String> fontFiles = new ArrayList<>();
        try {
            // Names are relative to the folder, e.g. "Lato.ttf". A subfolder appears as a name
            // without a font extension and is skipped.
            String[] files = optimizely.getCurrentContext().getAssets().list(kFontsFolder);
            if (files != null) {
                for (String file : files) {
                    // The match is case-sensitive, so "Lato.TTF" is skipped.
                    if (file.endsWith(".ttf") || file.endsWith(".otf")) {
                        fontFiles.add(file);
                    }
                }
            }
        } catch (IOException e) {
            // A listing failure gives an empty list.
            optimizely.verboseLog(true, "OptimizelyFontAnalyzer", "Could not list fonts: %s", e.getLocalizedMessage());
        }
        return fontFiles;
    }
}
