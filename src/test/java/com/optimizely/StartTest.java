/*
 * Checks the SDK's start paths against the local test server: each start call fetches and applies
 * the data file, bad tokens or data files end the start with a listener message, and a cached data
 * file covers a failed download. It also checks that experiment data, user ids and bucketing
 * follow the data file and forcing. Every test begins from the fresh singleton that setUpSdk
 * makes.
 */
package com.optimizely;

import com.google.gson.Gson;
import com.optimizely.Core.OptimizelyBucketing;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.Optimizely.OptimizelyStartState;
import com.optimizely.integration.OptimizelyExperimentData;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends SdkTestBase {

    @Test
    public void everyStartCallFetchesTheProjectsDataFileAndStarts() throws Exception {
        // Four start entry points, each after reset(), so each round sees a new singleton and an
        // empty heard list.
        for (int call = 0; call < 4; call++) {
            reset();
            // Calls 0 and 1 take no listener, so the test registers itself. In calls 2 and 3 it is
            // also passed again, and heard must still hold a single "started", so a listener given
            // twice is told only once.
            Optimizely.addOptimizelyEventListener(this);
            if (call == 0) Optimizely.startOptimizely(TOKEN, app);
            if (call == 1) Optimizely.startOptimizelyWithAPIToken(TOKEN, app);
            if (call == 2) Optimizely.startOptimizelyWithAPIToken(TOKEN, app, this);
            if (call == 3) Optimizely.startOptimizelyAsync(TOKEN, app, this);
            // take removes the request it matches, so each round waits for that round's own fetch.
            assertEquals("/json/123.json", server.take("/json/", 2000).getPath());
            await(() -> Optimizely.getStartState() == OptimizelyStartState.STARTED);
            assertEquals("[started]", heard.toString());
        }
    }

    @Test
    public void badTokenMissingDataFileAndNoRunningExperimentDoNotStart() throws Exception {
        // A token with no tilde and one with two tildes both leave the state at NOT_STARTED at
        // once, without idling the looper.
        Optimizely.startOptimizely("abc", app);
        assertEquals(OptimizelyStartState.NOT_STARTED, Optimizely.getStartState());
        Optimizely.startOptimizely("a~b~c", app);
        assertEquals(OptimizelyStartState.NOT_STARTED, Optimizely.getStartState());

        // With a null data file the server answers the fetch with 404.
        server.setDataFile(null);
        start();
        assertEquals(OptimizelyStartState.STOPPED, Optimizely.getStartState());
        assertEquals("[failed: Optimizely failed to start because it could not download the data file.]", heard.toString());

        reset();
        // The only experiment is Paused, so nothing runs and the start ends STOPPED.
        server.setDataFile("{\"experiments\": [{\"id\": \"1\", \"status\": \"Paused\", \"variations\": [{\"id\": \"2\", \"traffic\": 1}]}]}");
        start();
        assertEquals(OptimizelyStartState.STOPPED, Optimizely.getStartState());
        assertEquals("[failed: Optimizely shutdown because there are no running experiments.]", heard.toString());
    }

    @Test
    public void cachedDataFileIsUsedWhenTheDownloadFails() {
        // The first start downloads and caches the data file. After reset the download gets a 404,
        // yet the second start still reaches STARTED with experiment 101 on variation 201.
        start();
        reset();
        server.setDataFile(null);
        start();
        assertEquals(OptimizelyStartState.STARTED, Optimizely.getStartState());
        assertEquals("201", Optimizely.getActiveExperiments().get("101"));
    }

    @Test
    public void experimentsReflectTheDataFileBucketForcingAndRefreshes() throws Exception {
        assertNull(Optimizely.getExperimentDataById("101"));
        // Forced before start, so 104 reports 205 as its active variation even though its state is
        // disabled. The 1000 ms download interval drives the refetch below.
        Optimizely.forceVariation("205", "104");
        Optimizely.setDataFileDownloadInterval(1000);
        start();
        Map<String, String> active = Optimizely.getActiveExperiments();
        assertEquals(4, active.size());
        assertEquals("205", active.get("104"));
        Map<String, OptimizelyExperimentData> all = Optimizely.getAllExperiments();
        assertEquals("optimizelyExperimentDataStateRunning", all.get("101").state);
        assertEquals("optimizelyExperimentDataStatePending", all.get("102").state);
        assertEquals("optimizelyExperimentDataStateDisabled", all.get("104").state);
        OptimizelyExperimentData checkout = Optimizely.getExperimentDataById("101");
        assertEquals("Checkout", checkout.experimentName);
        assertEquals("One step", checkout.variationName);

        // Drains the first fetch, so the next take only matches the refetch that idleFor(1000)
        // triggers.
        server.take("/json/", 1000);
        server.setDataFile(DATA_FILE.replace("One step", "Two steps"));
        idleFor(1000);
        assertNotNull(server.take("/json/", 2000));
        // Each poll refreshes and rereads until the variation name from the new data file shows.
        await(() -> {
            Optimizely.refreshExperiments();
            return "Two steps".equals(Optimizely.getExperimentDataById("101").variationName);
        });
    }

    @Test
    public void userIdIsKeptAndResetBucketingMakesANewOneAndRemovesTheCachedFile() {
        Optimizely.setUserId(app, "user-7");
        assertEquals("user-7", Optimizely.getUserId(app));
        // A null id replaces the set one with a generated, non-empty id.
        Optimizely.setUserId(app, null);
        String random = Optimizely.getUserId(app);
        assertFalse(random.isEmpty());

        start();
        // The first start leaves the data file cached under this name in the app's files
        // directory.
        File cached = new File(app.getFilesDir(), "OptimizelyDataFile.json");
        assertTrue(cached.exists());
        // reset() drops the singleton first. resetUserBucketing then deletes the cached file and
        // generates a user id that differs from the earlier one.
        reset();
        Optimizely.resetUserBucketing(app);
        assertFalse(cached.exists());
        assertNotEquals(random, Optimizely.getUserId(app));
    }

    @Test
    public void bucketingSplitsUsersByTrafficAndKeepsEachUsersVariation() {
        // Buckets directly, without a start, by changing the instance's userId for each of 2000
        // users.
        Optimizely sdk = new Optimizely(app);
        OptimizelyExperiment experiment = new Gson().fromJson("{\"id\": \"7\", \"variations\": ["
                + "{\"id\": \"a\", \"traffic\": 1}, {\"id\": \"b\", \"traffic\": 3}]}", OptimizelyExperiment.class);
        OptimizelyBucketing bucketing = new OptimizelyBucketing(sdk);
        int inA = 0;
        for (int user = 0; user < 2000; user++) {
            sdk.userId = "user-" + user;
            String variation = bucketing.bucketUser(experiment).getVariationId();
            // Bucketing the same user twice must give the same variation.
            assertEquals(variation, bucketing.bucketUser(experiment).getVariationId());
            inA += variation.equals("a") ? 1 : 0;
        }
        // Traffic 1 to 3 gives a a quarter share, so about 2000 / 4 = 500 users land in a. The 400
        // to 600 window allows for spread, and the message shows the count.
        assertTrue(String.valueOf(inA), inA > 400 && inA < 600);
    }
}
