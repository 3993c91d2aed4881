/*
 * Checks, against the data file the test server serves, that audiences appear only after start and
 * carry their conditions, and that membership follows the custom tags as they change. It also
 * checks that an audience-targeted experiment runs only when the user qualifies at start.
 */
package com.optimizely;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AudiencesTest extends SdkTestBase {

    @Test
    public void audiencesAreListedWithTheirConditionsAfterStart() throws Exception {
        // Before start the SDK exposes no audiences.
        assertEquals(0, Optimizely.getAudiences().length());
        start();
        JSONArray audiences = Optimizely.getAudiences();
        assertEquals(3, audiences.length());
        for (int i = 0; i < audiences.length(); i++) {
            // Each entry is reparsed from its string form so it can be read as a JSONObject
            // whatever type the array holds.
            JSONObject audience = new JSONObject(audiences.get(i).toString());
            if (audience.getString("audience_id").equals("301")) {
                assertEquals("Gold", audience.getString("name"));
                assertEquals("and", audience.getJSONArray("conditions").getString(0));
                assertEquals("plan", audience.getJSONArray("conditions").getJSONObject(1).getString("name"));
            }
        }
    }

    @Test
    public void membershipFollowsTheCustomTags() {
        start();
        // The expected rules: 303 matches while no plan tag is set and stops matching once plan is
        // gold, 302 matches silver or gold, 301 matches only gold, and an unknown id such as 999
        // never matches.
        assertFalse(Optimizely.isUserInAudience("301"));
        assertFalse(Optimizely.isUserInAudience("302"));
        assertTrue(Optimizely.isUserInAudience("303"));
        Optimizely.setCustomTag("plan", "silver");
        assertFalse(Optimizely.isUserInAudience("301"));
        assertTrue(Optimizely.isUserInAudience("302"));
        Optimizely.setCustomTag("plan", "gold");
        assertTrue(Optimizely.isUserInAudience("301"));
        assertTrue(Optimizely.isUserInAudience("302"));
        assertFalse(Optimizely.isUserInAudience("303"));
        assertFalse(Optimizely.isUserInAudience("999"));
    }

    @Test
    public void experimentsRunOnlyForTheirAudience() {
        start();
        assertEquals("optimizelyExperimentDataStateDisabled", Optimizely.getExperimentDataById("103").state);
        assertEquals("plain", Optimizely.stringForKey("goldText", "plain").get());

        // The tag is set before the second start, so experiment 103 is set up with the user
        // already in its audience.
        reset();
        Optimizely.setCustomTag("plan", "gold");
        start();
        assertEquals("optimizelyExperimentDataStateRunning", Optimizely.getExperimentDataById("103").state);
        assertEquals("gold", Optimizely.stringForKey("goldText", "plain").get());
    }
}
