package main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

import java.time.Duration;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    /**
     * Each row holds the minutes after launch, the flag in the open intent and the duration param,
     * then the title and the text.
     */
    private static final String[][] REMINDERS = {
            {"10", "ten_minutes", "Your fast time!", "Now you can drive, drift and feel a racing sports car !"},
            {"60", "one_hour", "Collect coins now!", "With the prizes you win, you can compete with a stronger car!"},
            {"480", "eight_hours", "Pleasant experience!", "Drifting fast and doing burnouts had never been so fun!"},
            {"1440", "one_day", "The engine is roaring!", "Drive your car to complete your challenge and task in order to be hero!"},
            {"2880", "two_days", "Be the best!", "Be the best car driver in the world and become the king of the road!"},
    };

    @Test
    public void eachScheduledReminderIsPostedWhenItsTimeComes() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildActivity(AppActivity.class).setup();
        FlurryAgent.loggedEvents.clear();

        long elapsedMinutes = 0;
        for (int i = 0; i < REMINDERS.length; i++) {
            String[] reminder = REMINDERS[i];
            long dueMinutes = Long.parseLong(reminder[0]);
            // Idles to one minute before the reminder is due, so only the i earlier posts are
            // logged. Example: for one_hour this is 60 - 10 - 1 = 49 minutes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(dueMinutes - elapsedMinutes - 1));
            assertEquals(i, FlurryAgent.loggedEvents.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            elapsedMinutes = dueMinutes;

            // Every reminder uses notification id 20001, so each new one replaces the last.
            Notification notification = shadowOf(notifications).getNotification(20001);
            assertEquals(reminder[2], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(reminder[3], notification.extras.getString(Notification.EXTRA_TEXT));
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(reminder[1], LocalPush.getLocalPushFlag(open));

            FlurryAgent.LoggedEvent logged = FlurryAgent.loggedEvents.get(FlurryAgent.loggedEvents.size() - 1);
            assertEquals("Show_Notification", logged.name);
            // Each post logs Show_Notification, with the row's flag as the duration.
            assertEquals(Map.of("duration", reminder[1]), logged.params);
        }
        assertEquals(5, FlurryAgent.loggedEvents.size());
        // An intent without the flag, or a null intent, gives an empty string.
        assertEquals("", LocalPush.getLocalPushFlag(new Intent()));
        assertEquals("", LocalPush.getLocalPushFlag(null));
        // doWork called directly, outside WorkManager, still reports success.
        assertEquals(androidx.work.Worker.Result.SUCCESS, new LocalPush().doWork());
    }
}
