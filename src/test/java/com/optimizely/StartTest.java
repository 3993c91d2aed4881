package com.optimizely;

import com.optimizely.Optimizely.OptimizelyStartState;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends SdkTestBase {

    @Test
    public void startOptimizelyFetchesTheDataFileAndStarts() throws Exception {
        start();
        RecordedRequest request = server.take("/json/", 1000);
        assertNotNull(request);
        assertEquals("/json/123.json", request.getPath());
        assertEquals(OptimizelyStartState.STARTED, Optimizely.getStartState());
        assertTrue(heard.contains("started"));
        Map<String, String> active = Optimizely.getActiveExperiments();
        assertEquals("201", active.get("101"));
    }
}
