/*
 * Checks how goals reach the event endpoint: custom events, revenue, debounced view goals, failed
 * sends with backoff, metrics and error logs, and recording turned off. Each test watches the
 * requests the mock server receives, through server.take with a timeout, and the count of stored
 * events, through pendingEvents.
 */
package com.optimizely;

import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConversionsTest extends SdkTestBase {

    @Test
    public void trackEventSendsTheConversionAndDeletesIt() throws Exception {
        start();
        Optimizely.trackEvent("purchase");
        RecordedRequest event = server.take("/event", 2000);
        assertEquals("123", query(event, "project_id"));
        assertEquals(Optimizely.getUserId(app), query(event, "user_id"));
        assertEquals("401", query(event, "goal_id"));
        // Only the active experiment is sent as an x<experimentId>=<variationId> parameter, so
        // x101 carries 201 and x102 is absent.
        assertEquals("201", query(event, "x101"));
        assertNull(query(event, "x102"));
        // A sent event is deleted from storage once the send succeeds.
        await(() -> pendingEvents() == 0);
        assertTrue(heard.contains("goal Custom Event: purchase 1"));
        ConnectionPool pool = Optimizely.sharedInstance.getHttpClient().getConnectionPool();
        // The pooled connection returns to idle only after the response body is closed.
        await(() -> pool.getIdleConnectionCount() == pool.getConnectionCount()); // the answer was closed
    }

    @Test
    public void unknownEventsEventsBeforeStartAndNullAreNotTracked() throws Exception {
        // Calls made before start and null descriptions are dropped, and after start a description
        // matching no goal is not sent either.
        Optimizely.trackEvent("purchase");
        Optimizely.trackEvent(null);
        start();
        Optimizely.trackEvent("unknown");
        Optimizely.trackEvent(null);
        assertNull(server.take("/event", 500));
        assertEquals(0, pendingEvents());
    }

    @Test
    public void revenueIsSentWithItsDescription() throws Exception {
        start();
        // Without a description, revenue goes out under goal 402 with the description "REVENUE".
        Optimizely.trackRevenue(500);
        RecordedRequest revenue = server.take("/event", 2000);
        assertEquals("500", query(revenue, "revenue"));
        assertEquals("REVENUE", query(revenue, "description"));
        assertEquals("402", query(revenue, "goal_id"));
        Optimizely.trackRevenueWithDescription(500, "order");
        assertNotNull(server.take("description=order&", 2000));
    }

    @Test
    public void viewGoalsAreSentByTheDebouncedDispatchUnlessSendingIsOff() throws Exception {
        start();
        // The view goal is stored at once but not sent: nothing goes out within 4 seconds of idle
        // time, and the send arrives by the 5 second mark.
        Optimizely.trackViewGoal("banner");
        await(() -> pendingEvents() == 1);
        idleFor(4000);
        assertNull(server.take("/event", 300));
        idleFor(1000);
        assertEquals("403", query(server.take("/event", 2000), "goal_id"));
        await(() -> pendingEvents() == 0);

        // With automatic sending off, the view goal is still stored, but no dispatch happens even
        // after 5 seconds.
        Optimizely.setAutomaticEventSending(false);
        Optimizely.trackViewGoal("banner");
        await(() -> pendingEvents() == 1);
        idleFor(5000);
        assertNull(server.take("/event", 500));
    }

    @Test
    public void failedEventsStayStoredAndBackoffSkipsTheNextCall() throws Exception {
        start();
        // A 500 answer counts as a failure, so the event stays stored.
        server.setEventStatus(500);
        Optimizely.trackEvent("purchase");
        assertNotNull(server.take("/event", 2000));
        OptimizelyEventsManager events = Optimizely.sharedInstance.getOptimizelyEventsManager();
        // The first manual flush after the failure still sends.
        events.flushEventsWithExponentialBackoff();
        assertNotNull(server.take("/event", 2000));
        Thread.sleep(300);
        idle(); // the send task has ended and clears itself on the main thread
        assertEquals(1, pendingEvents());
        // After two failures the backoff skips this flush, and the following one sends again,
        // giving a send, skip, send pattern.
        events.flushEventsWithExponentialBackoff();
        assertNull(server.take("/event", 500));
        events.flushEventsWithExponentialBackoff();
        assertNotNull(server.take("/event", 2000));
    }

    @Test
    public void metricsAndErrorLogsAreSent() throws Exception {
        start();
        // The message is formatted from its arguments and prefixed with the component: "broke %d"
        // with 7 arrives as "[Test] broke 7".
        Optimizely.sharedInstance.errorInComponent("Test", "java.lang.Error", "broke %d", 7);
        Optimizely.sendEvents();
        // Two metric requests are joined because the test does not rely on their order.
        String metrics = server.take("/metric", 2000).getPath() + server.take("/metric", 2000).getPath();
        assertTrue(metrics, metrics.contains("metric=START_SUCCESS") && metrics.contains("metric=WAIT_FOR_DATA_FILE"));
        RecordedRequest log = server.take("/log", 2000);
        assertEquals("[Test] broke 7", query(log, "message"));
    }

    @Test
    public void recordingOffStoresNothingAndDumpLogsTheCalls() throws Exception {
        // Dumping is switched on before start so that the data file download is logged too.
        Optimizely.setDumpNetworkCalls(true);
        start();
        Optimizely.setEventRecordingEnabled(false);
        Optimizely.trackEvent("purchase");
        // With recording off, a tracked event is never stored, so nothing can be sent later.
        assertEquals(0, pendingEvents());
        assertTrue(ShadowLog.getLogsForTag("Optimizely Logging").toString().contains("GET " + server.url("/json/123.json")));
    }
}
