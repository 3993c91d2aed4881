/*
 * Checks preview mode, which is driven by a preview flag and preview data stored in the SDK's
 * preferences before start. With data, the SDK runs the chosen variations, turns on verbose
 * logging and clears the flag. The floating button lists the session's log. With the flag alone it
 * starts normally.
 */
package com.optimizely;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import com.optimizely.Optimizely.OptimizelyRunningMode;
import com.optimizely.Preview.OptimizelyPreview;
import com.optimizely.Preview.PreviewFloatingActionButton;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PreviewTest extends SdkTestBase {

    void storePreview(boolean withData) {
        Optimizely.getStartState();
        // Without data, the preview data string is written as null while the flag is still set.
        Optimizely.sharedInstance.getUserDefaults(app).edit()
                .putString(OptimizelyPreview.kPreviewDataKey, withData ? "[{\"experimentId\": \"104\", \"experimentName\": \"Paused\","
                        + " \"variationId\": \"205\", \"variationName\": \"B\"}]" : null)
                .putBoolean("OptimizelyPreviewMode", true).commit();
    }

    @Test
    public void storedPreviewStartsInPreviewModeWithTheChosenVariation() {
        String userId = Optimizely.getUserId(app);
        storePreview(true);
        start();
        assertEquals(OptimizelyRunningMode.PREVIEW, Optimizely.getRunningMode());
        // Experiment 104 is paused in the data file, yet preview forces it to run with variation
        // 205.
        assertEquals("205", Optimizely.getActiveExperiments().get("104"));
        assertEquals("optimizelyExperimentDataStateRunning", Optimizely.getExperimentDataById("104").state);
        assertEquals("B", Optimizely.stringForKey("previewText", "none").get());
        // Preview keeps the existing user id.
        assertEquals(userId, Optimizely.getUserId(app));
        assertTrue(Optimizely.sharedInstance.verboseLogging);
        // The flag is cleared during start, so the following start is a normal one.
        assertFalse(Optimizely.sharedInstance.getUserDefaults(app).getBoolean("OptimizelyPreviewMode", true));
        // Maps experiment names to variation names for display.
        assertEquals(Collections.singletonMap("Paused", "B"),
                Optimizely.sharedInstance.getPreviewManager().getHumanReadableExperimentsToVariations());
    }

    @Test
    public void theButtonListsTheTrackedGoals() {
        storePreview(true);
        start();
        // The preview button is found by its tag in the activity's decor view.
        View button = showActivity().get().getWindow().getDecorView().findViewWithTag(PreviewFloatingActionButton.TAG);
        Optimizely.trackEvent("purchase");
        button.performClick();
        // The dialog's list shows the log buffer's lines, with goals prefixed "Goal: ".
        ListAdapter lines = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < lines.getCount(); i++) {
            shown.append(lines.getItem(i)).append('\n');
        }
        assertTrue(shown.toString(), shown.toString().contains(
                "Goal: [OptimizelyEventsManager] Custom event conversion with description purchase\n"));
    }

    @Test
    public void theFlagWithoutPreviewDataFallsBackToNormal() {
        storePreview(false);
        start();
        // Without preview data the flag is ignored and the SDK starts in normal mode.
        assertEquals(OptimizelyRunningMode.NORMAL, Optimizely.getRunningMode());
        assertEquals(Optimizely.OptimizelyStartState.STARTED, Optimizely.getStartState());
    }
}
