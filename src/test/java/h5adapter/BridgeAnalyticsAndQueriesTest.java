package h5adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.crashlytics.android.answers.Answers;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.framework.Loopers;

import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BridgeAnalyticsAndQueriesTest {

    private static Bundle firebase(String name) {
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.loggedEvents) {
            if (event.name.equals(name)) {
                return event.params;
            }
        }
        throw new AssertionError(name + " not logged to Firebase");
    }

    @Test
    public void gameEventsReachTheLoggersAndAnswers() {
        // Key-value pairs: the odd trailing "lap" is dropped, leaving {car=red}.
        CCNativeAPIProxy.logEvent("Race_Finish", "car", "red", "lap");
        // JSON values reach the loggers as strings, so 3 becomes "3".
        CCNativeAPIProxy.logEventWithJSON("Race_Start", "{\"track\":\"desert\",\"laps\":3}");
        // Invalid JSON still logs the event, with no params.
        CCNativeAPIProxy.logEventWithJSON("Race_Quit", "{not json");
        CCNativeAPIProxy.logFBEvent("Level_Up");
        CCNativeAPIProxy.logGAEvent("Race", "Drift", "Long");
        CCNativeAPIProxy.reportJSError("TypeError");

        assertEquals(Map.of("car", "red"), FlurryAgent.loggedEvents.get(0).params);
        assertEquals(Map.of("track", "desert", "laps", "3"), FlurryAgent.loggedEvents.get(1).params);
        assertEquals("Race_Quit", FlurryAgent.loggedEvents.get(2).name);
        assertEquals(Map.of(), FlurryAgent.loggedEvents.get(2).params);
        // Index 3, because the three events logged before Level_Up reach the Facebook logger too.
        assertEquals("Level_Up", AppEventsLogger.loggedEvents.get(3).name);
        // the SDK's own events reach Firebase too, on a sampled device: the game's are found by name
        assertEquals("Drift", firebase("Race").getString("action"));
        assertEquals("Long", firebase("Race").getString("label"));
        // An error report logs its message as the event name, with no params.
        assertEquals(0, firebase("TypeError").size());
        // Six calls make six Flurry events, so the Facebook, GA and error events reach Flurry too.
        assertEquals(6, FlurryAgent.loggedEvents.size());

        // Answers gets four custom events, the last being the GA event, so the error report,
        // called after it, is not among them.
        assertEquals(4, Answers.getInstance().loggedCustomEvents.size());
        assertEquals("red", Answers.getInstance().loggedCustomEvents.get(0).getCustomAttributes().get("car"));
        assertEquals("Long", Answers.getInstance().loggedCustomEvents.get(3).getCustomAttributes().get("label"));
    }

    @Test
    public void gameQueriesAreAnsweredFromTheDevice() {
        Context app = RuntimeEnvironment.getApplication();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_WIFI reads as "wifi", TYPE_MOBILE as "wwan", and no active network as "no_network".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals("wifi", CCNativeAPIProxy.networkStatus());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertEquals("wwan", CCNativeAPIProxy.networkStatus());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("no_network", CCNativeAPIProxy.networkStatus());

        assertEquals(String.valueOf(Build.VERSION.SDK_INT), CCNativeAPIProxy.getSystemApiLevel());
        // getDeviceId returns ANDROID_ID exactly as stored.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7b0c9d2f3e41");
        assertEquals("5a1e7b0c9d2f3e41", CCNativeAPIProxy.getDeviceId());

        // The user id is set in the background, so the test settles before reading it.
        Loopers.settle();
        String userId = CCNativeAPIProxy.getCustomUserId();
        // 36 characters, the length of a UUID string. The same id comes back on each call.
        assertEquals(36, userId.length());
        assertEquals(userId, CCNativeAPIProxy.getCustomUserId());

        CCNativeAPIProxy.gotoMarket();
        // The market intent is started from the activity, so it is read from the activity's
        // shadow.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());

        CCNativeAPIProxy.onFinish();
        // onFinish finishes the game's activity.
        assertTrue(activity.isFinishing());
    }
}
