/*
 * Checks the SDK's ways of switching itself off: the kill switch answer, recorded SDK crashes for
 * the current app version, and skipping the SDK check for app store installs. Each case uses reset
 * and start to observe its effect on the next start.
 */
package com.optimizely;

import com.optimizely.Optimizely.OptimizelyStartState;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SafetyTest extends SdkTestBase {

    @Test
    public void killSwitchCancelsTheStartAndAnyOtherAnswerLetsItRun() {
        start(); // caches the data file
        reset();
        // The server's kill switch answer for this start is set to kill.
        server.setKillSwitch("{\"kill\": true}");
        Optimizely.addOptimizelyEventListener(this);
        // Even with a cached data file, start returns false and leaves the SDK stopped.
        assertFalse(Optimizely.sharedInstance.startOptimizelyInstance(TOKEN, app, true));
        assertEquals(OptimizelyStartState.STOPPED, Optimizely.getStartState());
        // The listener hears only the failure, never a start.
        assertEquals("[failed: Optimizely start was cancelled by the kill switch]", heard.toString());
        // While stopped, variables give their defaults, code blocks run their default branch and
        // no experiments count as visited.
        assertEquals("x", Optimizely.stringForKey("buttonText", "x").get());
        final List<String> ran = new ArrayList<>();
        Optimizely.codeBlock("checkout").withBranchNames("oneStep").execute(() -> ran.add("default"), () -> ran.add("oneStep"));
        assertEquals("[default]", ran.toString());
        assertTrue(Optimizely.getVisitedExperiments().isEmpty());

        reset();
        server.setKillSwitch("{\"kill\": false}");
        start();
        assertEquals(OptimizelyStartState.STARTED, Optimizely.getStartState());
    }

    @Test
    public void sdkCrashesAreRecordedAndKeepThisAppVersionOff() {
        final List<Throwable> passedOn = new ArrayList<>();
        // Replaces the default handler so that exceptions passed on by the SDK's handler can be
        // counted.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        start();
        RuntimeException appCrash = new RuntimeException("app");
        // Its only stack frame is in an app class, so it is not taken for an SDK crash and the
        // next start still succeeds.
        appCrash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.example.App", "run", null, 1)});
        // After start the default handler is expected to be the SDK's, which records the crash and
        // then passes it to the one set above.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), appCrash);
        reset();
        start();
        assertEquals(OptimizelyStartState.STARTED, Optimizely.getStartState());

        // The SDK frame sits only in the cause, so the cause chain is examined, not just the top
        // exception.
        RuntimeException sdkCrash = new RuntimeException("sdk", new IllegalStateException());
        sdkCrash.getCause().setStackTrace(new StackTraceElement[]{
                new StackTraceElement("com.optimizely.Core.OptimizelyData", "setupExperiment", null, 1)});
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), sdkCrash);
        // Both crashes were passed on, whoever caused them.
        assertEquals(2, passedOn.size());
        reset();
        start();
        // After an SDK crash, starts for the same app version are refused.
        assertEquals(OptimizelyStartState.NOT_STARTED, Optimizely.getStartState());

        // A new app version name lifts the block.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        reset();
        start();
        assertEquals(OptimizelyStartState.STARTED, Optimizely.getStartState());
    }

    @Test
    public void anAppCrashInACodeBlocksBranchLeavesTheSdkOn() {
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        start();
        try {
            // JUnit's fail stands for the app's own code that throws in the branch.
            Optimizely.codeBlock("checkout").withBranchNames("oneStep").execute(() -> { }, Assert::fail);
        } catch (AssertionError appCrash) {
            // The AssertionError came from the app's branch code, not an SDK frame, so it is
            // passed on and the SDK stays on.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), appCrash);
        }
        assertEquals(1, passedOn.size());
        reset();
        start();
        assertEquals(OptimizelyStartState.STARTED, Optimizely.getStartState());
    }

    @Test
    public void sdkCheckIsSentOnlyOutsideAppStoreBuilds() throws Exception {
        start();
        RecordedRequest check = server.take("/sdk", 2000);
        assertEquals("android", query(check, "platform"));
        assertEquals(Build.sdkVersion(), query(check, "version"));

        // With the Play Store installer set, the app counts as a store build, so start succeeds
        // but sends no SDK check.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        reset();
        start();
        assertTrue(Optimizely.getStartState() == OptimizelyStartState.STARTED);
        assertNull(server.take("/sdk", 500));
    }
}
