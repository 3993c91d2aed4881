/*
 * Checks live variables, code blocks, manual activation and visit tracking against the test data
 * file. Before start each accessor gives its default, and after start it gives the running
 * variation's value. Reloads, custom tags and activations change what callbacks hear and what
 * counts as visited.
 */
package com.optimizely;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.optimizely.Variable.LiveVariable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VariablesTest extends SdkTestBase {

    @Test
    public void accessorsConvertTheRunningVariationsValuesAndCallbacksHearReloads() throws Exception {
        // Collects each onChange of the buttonText variable as key=value.
        final List<String> changes = new ArrayList<>();
        LiveVariable<String> text = Optimizely.stringVariable("buttonText", "Default", new LiveVariable.Callback<String>() {
            @Override
            public void onChange(String key, String value) {
                changes.add(key + "=" + value);
            }
        });
        // Before start the variable holds its default.
        assertEquals("Default", text.get());
        start();
        // Each type has a ForKey and a Variable accessor, and both must read the same converted
        // value from the running variation.
        assertEquals("Buy", Optimizely.stringForKey("buttonText", "x").get());
        assertEquals(true, Optimizely.booleanForKey("enabled", false).get());
        assertEquals(true, Optimizely.booleanVariable("enabled", false).get());
        assertEquals(3, (int) Optimizely.integerForKey("count", 0).get());
        assertEquals(3, (int) Optimizely.integerVariable("count", 0).get());
        assertEquals(0.5f, Optimizely.floatForKey("ratio", 0f).get(), 0);
        assertEquals(0.5f, Optimizely.floatVariable("ratio", 0f).get(), 0);
        assertEquals(Color.RED, (int) Optimizely.colorForKey("tint", 0).get());
        assertEquals(Color.RED, (int) Optimizely.colorVariable("tint", 0).get());
        assertEquals(new Point(1, 2), Optimizely.pointForKey("offset", null).get());
        assertEquals(new Point(1, 2), Optimizely.pointVariable("offset", null).get());
        assertEquals(new Rect(1, 2, 3, 4), Optimizely.rectForKey("frame", null).get());
        assertEquals(new Rect(1, 2, 3, 4), Optimizely.rectVariable("frame", null).get());
        // An unknown key and a key whose value is a string both fall back to the given default, 7.
        assertEquals(7, (int) Optimizely.integerForKey("unknown", 7).get());
        assertEquals(7, (int) Optimizely.integerForKey("buttonText", 7).get());
        // Only the variable created with a callback is heard, and its change from Default to Buy
        // came with start.
        assertEquals("[buttonText=Buy]", changes.toString());

        // Swaps the button text in the served data file.
        server.setDataFile(DATA_FILE.replace("\"Buy\"", "\"Sell\""));
        // Forces a download of the new data file. idle runs its post-back on the main looper, and
        // refreshExperiments applies it, so the callback hears Sell and text.get() follows.
        Optimizely.sharedInstance.getOptimizelyData().fetchRemoteDataFile(null, true);
        idle();
        Optimizely.refreshExperiments();
        assertEquals("[buttonText=Buy, buttonText=Sell]", changes.toString());
        assertEquals("Sell", text.get());
    }

    @Test
    public void codeBlocksRunTheNamedBranchOrTheDefault() {
        final List<String> ran = new ArrayList<>();
        // execute takes the default first, then one runnable for each branch name in the same
        // order.
        Runnable fallback = () -> ran.add("default");
        Runnable twoSteps = () -> ran.add("twoSteps");
        Runnable oneStep = () -> ran.add("oneStep");
        // Before start no variation is known, so the default runs.
        Optimizely.codeBlock("checkout").withBranchNames("twoSteps", "oneStep").execute(fallback, twoSteps, oneStep);
        start();
        // After start, checkout's running variation picks oneStep through both builder forms.
        Optimizely.codeBlock("checkout").withBranchNames("twoSteps", "oneStep").execute(fallback, twoSteps, oneStep);
        Optimizely.codeBlockWithBranchNames("checkout", "twoSteps", "oneStep").execute(fallback, twoSteps, oneStep);
        // When oneStep is not among the names, the default runs. The same happens for a block that
        // no experiment defines.
        Optimizely.codeBlockWithBranchNames("checkout", "twoSteps", "other").execute(fallback, twoSteps, oneStep);
        Optimizely.codeBlockWithBranchNames("nowhere", "oneStep").execute(fallback, oneStep);
        assertEquals("[default, oneStep, oneStep, default, default]", ran.toString());
    }

    @Test
    public void manualExperimentsActivateOnceWhenPendingAndRunning() throws Exception {
        // Before start nothing can be activated.
        assertFalse(Optimizely.activateManualExperiment("102"));
        start();
        // Activating pending experiment 102 makes it running, sets its variable, stores one
        // visitor event and tells the listener.
        assertTrue(Optimizely.activateManualExperiment("102"));
        assertEquals("optimizelyExperimentDataStateRunning", Optimizely.getExperimentDataById("102").state);
        assertEquals("on", Optimizely.stringForKey("manualText", "off").get());
        assertEquals(1, pendingEvents());
        assertTrue(heard.contains("visited 102"));
        // A second activation, an unknown id, null, running 101 and disabled 104 all return false.
        assertFalse(Optimizely.activateManualExperiment("102"));
        assertFalse(Optimizely.activateManualExperiment("999"));
        assertFalse(Optimizely.activateManualExperiment(null));
        assertFalse(Optimizely.activateManualExperiment("101"));
        assertFalse(Optimizely.activateManualExperiment("104"));

        reset();
        start();
        // After a restart activateAll returns true, and 102 runs again.
        assertTrue(Optimizely.activateAllManualExperiments());
        assertEquals("optimizelyExperimentDataStateRunning", Optimizely.getExperimentDataById("102").state);

        reset();
        // Starts from a new user id and no cached data file, with every Paused experiment turned
        // into a running manual one.
        Optimizely.resetUserBucketing(app);
        server.setDataFile(DATA_FILE.replace("\"Paused\"", "\"Running\", \"activation_mode\": \"manual\""));
        start();
        assertTrue(Optimizely.activateManualExperiment("102"));
        assertFalse(Optimizely.activateAllManualExperiments()); // 102 is no longer pending, 104 still is
        assertEquals("optimizelyExperimentDataStateRunning", Optimizely.getExperimentDataById("104").state);
    }

    @Test
    public void activationKeepsAudiencesTellsTheVariablesAndOutlivesAReload() {
        final List<String> changes = new ArrayList<>();
        start();
        // The callback records only the new value.
        LiveVariable<String> text = Optimizely.stringVariable("manualText", "off", (key, value) -> changes.add(value));
        Optimizely.setCustomTag("plan", "gold"); // outside audience 303 of experiment 102
        // Activation returns true, but while the tag is set the variable keeps its default and no
        // visit is reported.
        assertTrue(Optimizely.activateManualExperiment("102"));
        assertEquals("off", text.get());
        assertFalse(heard.contains("visited 102"));

        // Clearing the tag and refreshing lets a second activation apply, so the variable changes
        // once, to on.
        Optimizely.setCustomTag("plan", null);
        Optimizely.refreshExperiments();
        assertTrue(Optimizely.activateManualExperiment("102"));
        assertEquals("[on]", changes.toString());
        // A further refresh keeps the activated value and fires no second change.
        Optimizely.refreshExperiments();
        assertEquals("on", text.get());
        assertEquals("[on]", changes.toString());
    }

    @Test
    public void visitedExperimentsAreThoseWhoseVariablesOrBlocksWereUsed() {
        start();
        assertTrue(Optimizely.getVisitedExperiments().isEmpty());
        // manualText belongs to experiment 102, which is still pending here, so reading it visits
        // nothing, and neither does reading goldText.
        Optimizely.stringForKey("goldText", "plain").get();
        Optimizely.stringForKey("manualText", "off").get();
        assertTrue(Optimizely.getVisitedExperiments().isEmpty());
        // The checkout block and buttonText both use experiment 101, which is visited once and
        // reported to the listener once.
        Optimizely.codeBlockWithBranchNames("checkout", "oneStep").execute(() -> { }, () -> { });
        Optimizely.stringForKey("buttonText", "x").get();
        assertEquals("[101]", Optimizely.getVisitedExperiments().keySet().toString());
        assertEquals(1, heard.stream().filter("visited 101"::equals).count());
    }
}
