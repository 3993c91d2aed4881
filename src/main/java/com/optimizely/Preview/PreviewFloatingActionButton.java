/*
 * Registered on the application through start, it adds a "Preview" button to each activity the
 * first time that activity resumes. The button is tagged, so when the same activity resumes again
 * the tag is found and no second button is added. Tapping the button opens a dialog listing the
 * log buffer's lines at that moment, or an empty list when there is no buffer. The other lifecycle
 * callbacks do nothing.
 */
package com.optimizely.Preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.optimizely.Optimizely;
import com.optimizely.utils.OptimizelyLogBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A button over each resumed activity while previewing or editing; tapping it lists the preview
 * log's goals and errors.
 */
public class PreviewFloatingActionButton implements Application.ActivityLifecycleCallbacks {
    /**
     * Tag used both to mark the button and to find it again on later resumes.
     */
    public static final String TAG = "OptimizelyPreviewButton";

    @NonNull
    private final Optimizely optimizely;

    /**
     * Private, so instances come only from start, which registers each new instance right away.
     */
    private PreviewFloatingActionButton(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public static void start(@NonNull Optimizely optimizely) {
        // If start is called twice, two callbacks run on each resume. The first adds the button
        // and the second finds its tag, so only one button appears.
        optimizely.getApplication().registerActivityLifecycleCallbacks(new PreviewFloatingActionButton(optimizely));
    }

    @Override
    public void onActivityResumed(@NonNull final Activity activity) {
        // addContentView attaches the button synchronously inside the decor view, so the tag
        // lookup sees a button added on an earlier resume.
        if (activity.getWindow().getDecorView().findViewWithTag(TAG) != null) {
            return;
        }
        Button button = new Button(activity);
        button.setText("Preview");
        button.setTag(TAG);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptimizelyLogBuffer logBuffer = optimizely.getLogBuffer();
                // The lines are read on each tap, so the dialog shows lines logged after the
                // button was created.
                List<String> lines = logBuffer != null ? logBuffer.getLines() : new ArrayList<String>();
                new AlertDialog.Builder(activity)
                        .setTitle("Optimizely preview")
                        .setItems(lines.toArray(new CharSequence[0]), null)
                        .show();
            }
        });
        // The content area is a FrameLayout, so BOTTOM | END places the button in the bottom end
        // corner on top of the activity's own views.
        activity.addContentView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
