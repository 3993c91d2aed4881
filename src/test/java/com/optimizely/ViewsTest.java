/*
 * Checks how the running variation changes views. Changes show on resume or when the data file
 * arrives later, apply to ids set after resume, and stay off when visual experiments are disabled.
 * Taps and custom events are stored as goals and sent once the looper advances, and a four-finger
 * touch sets the edit-mode flag.
 */
package com.optimizely;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ViewsTest extends SdkTestBase {
    @Test
    public void resumingAppliesTheRunningVariationsChangesUnlessVisualExperimentsAreOff() throws Exception {
        // Points the banner's image URL at the local server, so its download can be taken below.
        server.setDataFile(DATA_FILE.replace("http://localhost:1/banner.png", server.url("/banner.png")));
        start();
        showActivity();
        assertEquals("Buy now", buy.getText().toString());
        assertEquals(Color.RED, buy.getCurrentTextColor());
        assertEquals(View.GONE, buy.getVisibility());
        assertTrue(heard.contains("visited 101"));
        assertEquals("/banner.png", server.take("/banner.png", 2000).getPath());
        // The image loads off the main thread, so the test polls until the drawable is set.
        await(() -> banner.getDrawable() != null);

        reset();
        // Set before start, so after the restart the views keep their layout values.
        Optimizely.setVisualExperimentsEnabled(false);
        start();
        showActivity();
        assertEquals("Buy", buy.getText().toString());
        assertEquals(View.VISIBLE, buy.getVisibility());
    }

    @Test
    public void aSynchronousStartInOnCreateShowsTheChangesOnTheFirstResume() {
        ActivityController<Activity> controller = createActivity();
        // The synchronous start runs before the activity resumes, so the first resume applies the
        // changes with no looper idling.
        Optimizely.startOptimizely(TOKEN, app);
        controller.start().resume();
        assertEquals("Buy now", buy.getText().toString());
        assertEquals(View.GONE, buy.getVisibility());
        assertEquals("[101]", Optimizely.getVisitedExperiments().keySet().toString());
    }

    @Test
    public void aDataFileArrivingAfterResumeChangesTheShownViews() throws Exception {
        ActivityController<Activity> controller = createActivity();
        // This start returns at once, so the resume may come before the data file does. The
        // changes must still reach the views once the state is STARTED.
        Optimizely.startOptimizelyWithAPIToken(TOKEN, app, this);
        controller.start().resume();
        await(() -> Optimizely.getStartState() == Optimizely.OptimizelyStartState.STARTED);
        assertEquals("Buy now", buy.getText().toString());
        assertTrue(heard.contains("visited 101"));
    }

    @Test
    public void anIdSetAfterResumeGetsTheChangesAndTheTapGoalAtOnce() throws Exception {
        start();
        Activity activity = showActivity().get();
        Button more = new Button(activity);
        // Giving the id to a button created after resume applies the variation's text right away.
        Optimizely.setOptimizelyId("buyButton", more);
        assertEquals("Buy now", more.getText().toString());
        more.performClick();
        // The click stores a tap goal next to the visitor event, two pending in all.
        await(() -> pendingEvents() == 2);
    }

    @Test
    public void clicksOnViewsWithAnIdSendTapGoals() throws Exception {
        start();
        showActivity();
        buy.performClick();
        await(() -> pendingEvents() == 2); // with the visitor event of the experiment whose changes show
        // Advancing the looper by 5 seconds lets the stored events go out, including tap goal 404.
        idleFor(5000);
        assertNotNull(server.take("goal_id=404", 2000));
    }

    @Test
    public void pausingTheLastActivityGoesToBackgroundAndSchedulesTheDispatch() throws Exception {
        start();
        ActivityController<Activity> controller = showActivity();
        // The resumed activity is the foreground one.
        assertSame(controller.get(), Optimizely.sharedInstance.getForegroundActivity());
        assertTrue(Optimizely.getAppInForeground());
        // Stores a custom-event goal, which with the visitor event makes two pending.
        Optimizely.sharedInstance.getOptimizelyEventsManager().storeGoalDataForCustomEvent("purchase");
        await(() -> pendingEvents() == 2);
        // Pausing the only activity clears the foreground activity and moves the app to the
        // background. The 5-second idle after it lets goal 401 go out.
        controller.pause();
        assertNull(Optimizely.sharedInstance.getForegroundActivity());
        assertFalse(Optimizely.getAppInForeground());
        idleFor(5000);
        assertNotNull(server.take("goal_id=401", 2000));
    }

    @Test
    public void fourFingersSetTheEditModeFlagWhileTheGestureIsEnabled() {
        start();
        Activity activity = showActivity().get();
        // A four-pointer move on the decor view stores the edit-mode flag in the user defaults.
        activity.getWindow().getDecorView().dispatchTouchEvent(fourFingers());
        assertTrue(Optimizely.sharedInstance.getUserDefaults(app).getBoolean("OptimizelyEditMode", false));

        // Clears the stored flag, so the second gesture is checked on its own.
        Optimizely.sharedInstance.getUserDefaults(app).edit().clear().commit();
        Optimizely.setEditGestureEnabled(false);
        activity.getWindow().getDecorView().dispatchTouchEvent(fourFingers());
        assertFalse(Optimizely.sharedInstance.getUserDefaults(app).getBoolean("OptimizelyEditMode", false));
    }

    /**
     * Builds an ACTION_MOVE with four pointers, ids 0 to 3 at x 0, 10, 20 and 30, all at y 0.
     * Times, meta and button state are zero, precision is 1, and device, edge flags, source and
     * flags are 0.
     */
    static MotionEvent fourFingers() {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[4];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[4];
        for (int i = 0; i < 4; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * i;
        }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 4, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
