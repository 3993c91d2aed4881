package com.optimizely;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.optimizely.integration.OptimizelyEventListener;
import com.optimizely.integration.OptimizelyExperimentData;
import com.optimizely.stubs.OptimizelyServersStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in, hands its client to a fresh SDK and records what listeners hear. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase implements OptimizelyEventListener {
    /**
     * The part after ~ is the project id: "abc~123" gives /json/123.json and project_id=123.
     */
    static final String TOKEN = "abc~123";
    static final String DATA_FILE = read("/datafile.json");
    OptimizelyServersStandIn server;
    Application app;
    /**
     * Thread-safe because listener calls may come from background threads.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUpSdk() throws IOException {
        server = new OptimizelyServersStandIn();
        server.setDataFile(DATA_FILE);
        app = RuntimeEnvironment.getApplication();
        reset();
    }

    /** A new SDK singleton that talks to the stand-in, as on the next launch of the app. */
    void reset() {
        // Dropping the singleton makes the next call build a new SDK. Preferences and files in app
        // survive, as across launches.
        Optimizely.sharedInstance = null;
        Optimizely.setHttpClient(server.client());
        heard.clear();
    }

    @After
    public void tearDownSdk() throws IOException {
        server.shutdown();
    }

    Button buy;
    ImageView banner;

    /** A resumed activity with a buy button and a banner, both with Optimizely ids. */
    ActivityController<Activity> showActivity() {
        return createActivity().start().resume();
    }

    /** The activity of showActivity, created and not yet started. */
    ActivityController<Activity> createActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        buy = new Button(activity);
        buy.setText("Buy");
        banner = new ImageView(activity);
        layout.addView(buy);
        layout.addView(banner);
        activity.setContentView(layout);
        Optimizely.setOptimizelyId("buyButton", buy);
        Optimizely.setOptimizelyId("banner", banner);
        return controller;
    }

    /** Starts with TOKEN and this test as listener, and runs the main looper. */
    void start() {
        Optimizely.startOptimizelyWithAPIToken(TOKEN, app, this);
        // This runs only what is posted to the main looper. Background work can finish later, so
        // tests use await for that.
        idle();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for background work that posts back. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 100 rounds of about 20 ms each. The final assert reports a condition that never
        // held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        org.junit.Assert.assertTrue(condition.call());
    }

    /** The number of conversion events stored and not yet sent. */
    static int pendingEvents() throws InterruptedException {
        // Stays -1 if the read does not finish within 2 s, so a timeout fails comparisons with 0
        // or 1.
        final int[] count = {-1};
        final java.util.concurrent.CountDownLatch read = new java.util.concurrent.CountDownLatch(1);
        Optimizely.sharedInstance.getSharedDataStore().getPendingEvents().then(
                new com.optimizely.LogAndEvent.Result.Handler<java.util.ArrayList<android.util.Pair<Long, String>>>() {
                    @Override
                    public void onResolve(boolean success, java.util.ArrayList<android.util.Pair<Long, String>> rows) {
                        count[0] = rows.size();
                        read.countDown();
                    }
                });
        read.await(2, java.util.concurrent.TimeUnit.SECONDS);
        return count[0];
    }

    /** A query parameter of a request to the stand-in. */
    static String query(com.squareup.okhttp.mockwebserver.RecordedRequest request, String name) {
        return android.net.Uri.parse(request.getPath()).getQueryParameter(name);
    }

    static String read(String resource) {
        try (InputStream in = SdkTestBase.class.getResourceAsStream(resource)) {
            // "\\A" makes next() return the whole stream as one token. An empty resource throws
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void onOptimizelyStarted() { heard.add("started"); }
    @Override public void onOptimizelyFailedToStart(String errorMessage) { heard.add("failed: " + errorMessage); }
    @Override public void onOptimizelyExperimentVisited(OptimizelyExperimentData data) { heard.add("visited " + data.experimentId); }
    @Override public void onOptimizelyEditorEnabled() { heard.add("editor"); }
    @Override public void onGoalTriggered(String description, List<OptimizelyExperimentData> affected) {
        heard.add("goal " + description + " " + affected.size());
    }
}
