package net.vallara.ads.common.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.TestApplication;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.event.EventCenter;
import net.vallara.ads.common.event.EventReceiver;
import net.vallara.ads.common.util.EventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SessionTest {

    private final List<String> heard = new ArrayList<>();

    private EventReceiver adsListener() {
        return new EventReceiver() {
            @Override
            public void onEvent(String action, EventData data) {
                // Ads-centre events must be delivered on the main looper.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                heard.add(action);
            }
        };
    }

    @Test
    public void activitiesAndTheReceiverStartAndEndTheSessionForBothEventCentres() {
        // The two centres use different action names for the same session events.
        AppFramework.getEventCenter().addListener("hs.diverse.session.SESSION_START", (id, data) -> heard.add(id));
        AppFramework.getEventCenter().addListener("hs.diverse.session.SESSION_END", (id, data) -> heard.add(id));
        EventReceiver adsListener = adsListener();
        EventCenter.addListener("net.acb.diverse.session.SESSION_START", adsListener);
        EventCenter.addListener("net.acb.diverse.session.SESSION_END", adsListener);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        // Session events are posted, so the main looper is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionManager.isActive());
        // Stopping the only started activity ends the session.
        activity.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SessionManager.isActive());
        // Each time, the framework centre hears first and then the ads centre.
        assertEquals(List.of("hs.diverse.session.SESSION_START", "net.acb.diverse.session.SESSION_START",
                "hs.diverse.session.SESSION_END", "net.acb.diverse.session.SESSION_END"), heard);

        // a removed listener no longer hears; HSFrameworkReceiver starts and ends the session by its provider
        EventCenter.removeListener(adsListener);
        heard.clear();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // setPackage limits the broadcast to this app's receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("hs.app.session.SESSION_START").setPackage(packageName));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionManager.isActive());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("hs.app.session.SESSION_END").setPackage(packageName));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SessionManager.isActive());
        // After removeListener, only the framework centre hears.
        assertEquals(List.of("hs.diverse.session.SESSION_START", "hs.diverse.session.SESSION_END"), heard);
    }
}
