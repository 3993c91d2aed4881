package com.optimizely.fonts;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the app's asset fonts (the file name without its extension) and gives their Typefaces.
 */
public class OptimizelyFontsManager {
    @NonNull
    private final Optimizely optimizely;
    @NonNull
    private final OptimizelyFontAnalyzer fontAnalyzer;

    public OptimizelyFontsManager(@NonNull Optimizely optimizely, @NonNull OptimizelyFontAnalyzer fontAnalyzer) {
        this.optimizely = optimizely;
        this.fontAnalyzer = fontAnalyzer;
    }

    @NonNull
    public List<String> getFontNames() {
        List<String> names = new ArrayList<>();
        for (String file : fontAnalyzer.findFontFiles()) {
            // Every file ends in .ttf or .otf, so a dot exists. "My.Font.ttf" gives "My.Font".
            names.add(file.substring(0, file.lastIndexOf('.')));
        }
        return names;
    }

    /**
     * @return the font's Typeface, or null for a font the app doesn't ship
     */
    @Nullable
    public Typeface getTypeface(@NonNull String fontName) {
        // The assets folder is listed on every call. If "A.ttf" and "A.otf" both exist, the first
        // one listed wins.
        for (String file : fontAnalyzer.findFontFiles()) {
            if (file.substring(0, file.lastIndexOf('.')).equals(fontName)) {
                // Creates a new Typeface on each call.
                return Typeface.createFromAsset(optimizely.getCurrentContext().getAssets(),
                        OptimizelyFontAnalyzer.kFontsFolder + "/" + file);
            }
        }
        return null;
    }
}
