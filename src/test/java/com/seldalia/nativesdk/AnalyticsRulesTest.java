/*
 * Checks how logEvent turns its arguments into event parameters, and how setUserProperty sets and
 * clears a property, by reading what FirebaseAnalytics, AppEventsLogger and Singular recorded.
 * Those lists are static and shared across tests, so sizes are taken before the calls and only the
 * new entries are compared.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;
import com.singular.sdk.Singular;

import org.junit.Test;

/** How logEvent builds an event's parameters, and how setUserProperty sets and clears. */
public class AnalyticsRulesTest extends JobTestBase {

    @Test
    public void parametersComeFromTheJsonAndTheValue() {
        int firebase = FirebaseAnalytics.events.size();
        int facebook = AppEventsLogger.events.size();
        // Malformed JSON and the text NULL both give an empty parameter set; the event itself is
        // still logged.
        CocosManager.logEvent("bad_json", "", "{oops");
        CocosManager.logEvent("null_text", "", "NULL");
        // The value argument overrides a value key in the JSON, and the other values are sent as
        // strings, so true becomes the text true.
        CocosManager.logEvent("value_wins", "v2", "{\"value\":\"v1\",\"ok\":true}");
        // An event with an empty name is not logged, which is why four calls produce three events.
        CocosManager.logEvent("", "v", "{}");

        assertEquals("[bad_json {}, null_text {}, value_wins {\"ok\":\"true\",\"value\":\"v2\"}]",
                FirebaseAnalytics.events.subList(firebase, FirebaseAnalytics.events.size()).toString());
        assertEquals(3, AppEventsLogger.events.size() - facebook);
        assertTrue(Singular.events.contains("bad_json"));
    }

    @Test
    public void userPropertyTextNullClearsIt() {
        CocosManager.setUserProperty("tier", "gold");
        // The text null clears the property set just before, and an empty name is ignored, so
        // neither key remains.
        CocosManager.setUserProperty("tier", "null");
        CocosManager.setUserProperty("", "x");
        assertFalse(FirebaseAnalytics.userProperties.containsKey("tier"));
        assertFalse(FirebaseAnalytics.userProperties.containsKey(""));
    }
}
