package net.vallara.common.analytics.flurry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.framework.TestApplication;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FlurryOfflineStoreTest {

    /**
     * Runs what is queued on the Flurry logging thread, so its work is done before the asserts.
     */
    private static void idleFlurryThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("framework.flurry_logger".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Counts the rows of FlurryData in flurry.db, opened read-only so the count does not change
     * the database.
     */
    private static long storedEvents() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("flurry.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "FlurryData");
        } finally {
            db.close();
        }
    }

    @Test
    public void eventsFailedOfflineAreStoredAndLoggedAgainWhenTheNextSessionStarts() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means the device is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Analytics.logEvent("Offline_Race", "lap", "3");
        idleFlurryThread();
        assertEquals(0, FlurryAgent.loggedEvents.size());
        // The failed event is kept as one stored row.
        assertEquals(1, storedEvents());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Starting an activity begins the next session, which sends the stored events again.
        Robolectric.buildActivity(Activity.class).create().start();
        // The main looper runs first because the session starts there, and only then does the
        // Flurry thread get the resend.
        shadowOf(Looper.getMainLooper()).idle();
        idleFlurryThread();

        assertEquals(1, FlurryAgent.loggedEvents.size());
        assertEquals("Offline_Race", FlurryAgent.loggedEvents.get(0).name);
        assertEquals(Map.of("lap", "3"), FlurryAgent.loggedEvents.get(0).params);
        // A stored event is deleted once it has been logged.
        assertEquals(0, storedEvents());
    }
}
