/*
 * Checks the three ways a plugin gets enabled: whitelisting, the data file's plugin configs, and
 * service discovery at start. RecordingPlugin writes "id config" into a static list shared with
 * ServicePlugin, which the test never creates itself. The list is cleared before each test.
 */
package com.optimizely;

import com.optimizely.integration.OptimizelyPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PluginsTest extends SdkTestBase {
    /**
     * Static so that instances created outside the test record here. A thread-safe list is used
     * because the service test waits for its entry, so it may be filled from another thread.
     */
    static final List<String> started = new CopyOnWriteArrayList<>();

    public static class RecordingPlugin implements OptimizelyPlugin {
        private final String id;

        RecordingPlugin(String id) {
            this.id = id;
        }

        @Override
        public String getPluginId() {
            return id;
        }

        @Override
        public void start(Optimizely optimizely, JSONObject config) {
            // The config prints as JSON, or as "null" when the plugin was enabled without one.
            started.add(id + " " + config);
        }
    }

    /** Listed in META-INF/services. */
    public static class ServicePlugin extends RecordingPlugin {
        public ServicePlugin() {
            super("com.example.service");
        }
    }

    @Before
    public void clearStarted() {
        started.clear();
    }

    @Test
    public void whitelistedPluginsStartOnceWhenStartedAndOthersNever() throws Exception {
        RecordingPlugin whitelisted = new RecordingPlugin("p1");
        Optimizely.registerPlugin(whitelisted);
        Optimizely.registerPlugin(new RecordingPlugin("p2"));
        Optimizely.whitelistPlugin(whitelisted, new JSONObject("{\"a\":1}"));
        // Whitelisting before start starts nothing.
        assertTrue(started.isEmpty());
        start();
        // A second whitelist after start neither restarts p1 nor replaces its recorded config, and
        // p2, never enabled, never starts.
        Optimizely.whitelistPlugin(whitelisted, null);
        assertTrue(started.toString(), started.contains("p1 {\"a\":1}"));
        assertEquals(1, started.stream().filter(s -> s.startsWith("p")).count());
    }

    @Test
    public void dataFilePluginsStartWithTheirConfig() {
        Optimizely.registerPlugin(new RecordingPlugin("com.example.configured"));
        start();
        // The config comes from the data file's entry for this id.
        assertTrue(started.toString(), started.contains("com.example.configured {\"key\":\"value\"}"));
    }

    @Test
    public void servicePluginsAreFoundAndRegisteredAtStart() throws Exception {
        start();
        // Waited for, since the service plugin's start is not checked right after start returns.
        await(() -> started.contains("com.example.service {\"from\":\"services\"}"));
    }
}
