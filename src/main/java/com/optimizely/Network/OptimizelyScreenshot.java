/*
 * Renders the foreground activity's decor view into an ARGB_8888 bitmap, compresses it to PNG and
 * returns it as one-line Base64 for the editor's screenshot answer.
 */
package com.optimizely.Network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.View;

import com.optimizely.Optimizely;

import java.io.ByteArrayOutputStream;

/**
 * Takes screenshots of the current activity for the editor.
 */
public class OptimizelyScreenshot {
    @NonNull
    private final Optimizely optimizely;

    public OptimizelyScreenshot(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * @return the current activity's window drawn to a PNG, Base64, or null without an activity
     */
    @Nullable
    public String takeScreenshot() {
        Activity activity = optimizely.getForegroundActivity();
        if (activity == null) {
            return null;
        }
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a width or height of 0, so a view that is not laid out
        // yet gives a blank 1x1 image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP leaves out line breaks, so the text fits in a single JSON string value.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
