package net.vallara.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.framework.TestApplication;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AnalyticsTest {

    @Test
    public void eventsReachFlurryFacebookAndFirebaseWithTheirParams() {
        Analytics.logEvent("Start");
        Map<String, String> params = new HashMap<>();
        params.put("car", "red");
        Analytics.logEvent("Race", params);
        // Arguments after the name pair up as key, value, so the trailing "dangling" has no value
        // and is dropped.
        Analytics.logEvent("Drift", "score", "12", "dangling");

        assertEquals(3, FlurryAgent.loggedEvents.size());
        assertEquals("Start", FlurryAgent.loggedEvents.get(0).name);
        // An event without params still gives an empty map, not null.
        assertEquals(0, FlurryAgent.loggedEvents.get(0).params.size());
        assertEquals(params, FlurryAgent.loggedEvents.get(1).params);
        assertEquals("Drift", FlurryAgent.loggedEvents.get(2).name);
        assertEquals(Map.of("score", "12"), FlurryAgent.loggedEvents.get(2).params);

        assertEquals(3, AppEventsLogger.loggedEvents.size());
        Bundle facebook = AppEventsLogger.loggedEvents.get(2).parameters;
        assertEquals("Drift", AppEventsLogger.loggedEvents.get(2).name);
        assertEquals("12", facebook.getString("score"));
        // The unpaired key is dropped here too.
        assertNull(facebook.getString("dangling"));

        assertEquals(3, FirebaseAnalytics.loggedEvents.size());
        assertEquals("Race", FirebaseAnalytics.loggedEvents.get(1).name);
        assertEquals("red", FirebaseAnalytics.loggedEvents.get(1).params.getString("car"));
        // Firebase gets only score, the one complete pair.
        assertEquals(1, FirebaseAnalytics.loggedEvents.get(2).params.size());
    }
}
