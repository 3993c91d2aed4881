/*
 * Drives ExampleActivity under Robolectric against the servers object, which is given the bundled
 * datafile.json. The SDK is pointed at that object's HTTP client before the activity starts. After
 * the main looper drains, the run prints the SDK's start state, its active experiments and the
 * button's text and visibility, then taps the button and prints the path of the conversion
 * request.
 */
package com.optimizely.example;

import android.view.View;

import com.optimizely.Optimizely;
import com.optimizely.stubs.OptimizelyServersStandIn;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric against the servers' stand-in and prints what the SDK
 * gave it. Run it with: mvn test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        OptimizelyServersStandIn servers = new OptimizelyServersStandIn();
        // The \A delimiter makes next() return the whole resource as one string.
        servers.setDataFile(new Scanner(getClass().getResourceAsStream("/datafile.json"), "UTF-8").useDelimiter("\\A").next());
        // This has to come before the activity is built, because onCreate calls startOptimizely.
        Optimizely.setHttpClient(servers.client());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Runs the tasks queued on the main looper, so work posted during startup has happened
        // before the state is read.
        shadowOf(getMainLooper()).idle();
        System.out.println("Optimizely start state: " + Optimizely.getStartState());
        System.out.println("Active experiments: " + Optimizely.getActiveExperiments());
        System.out.println("Buy button text: " + activity.buyButton.getText());
        System.out.println("Buy button visibility: " + (activity.buyButton.getVisibility() == View.GONE ? "gone" : "visible"));
        activity.buyButton.performClick();
        System.out.println("Conversion sent: " + servers.take("description=purchase", 2000).getPath());
        servers.shutdown();
    }
}
