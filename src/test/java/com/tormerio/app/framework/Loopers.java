package com.tormerio.app.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app's loopers, the main one and its background threads, until a condition holds; as the
 * device would, it opens the app's activities that were started and destroys those that finished.
 */
public class Loopers {

    /**
     * Oldest first, so opened can scan from the end for the newest.
     */
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /**
     * Each looper is idled once, in turn. A task one looper posts to a looper already idled stays
     * queued until the next call.
     */
    public static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        openAndCloseActivities();
    }

    /** Opens the app's activities that were started, and destroys those that finished. */
    public static void openAndCloseActivities() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Takes started intents only while the next one names a component in this app's package.
        // An implicit or foreign intent stops the loop and stays queued.
        while ((intent = app.peekNextStartedActivity()) != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            app.getNextStartedActivity();
            try {
                // A started activity class that can't be loaded fails the test.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Removes through the iterator, so the list can shrink while it is scanned.
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> activity = it.next();
            if (activity.get().isFinishing()) {
                activity.pause().stop().destroy();
                it.remove();
            }
        }
    }

    /** The last activity of the type that was opened, or null. */
    public static <T extends Activity> T opened(Class<T> type) {
        // Scans from the end, so the newest instance of the type wins.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i).get())) {
                return type.cast(activities.get(i).get());
            }
        }
        return null;
    }

    /** Lets the main looper and the app's threads run, two seconds of the app's time. */
    public static void settle() {
        runFor(2000);
    }

    /** Runs all loopers while the clock advances by the given time. */
    public static void runFor(long millis) {
        // Advances in 50 ms steps, idling before each one. Example: 2000 ms is 40 steps, then a
        // last idleAll.
        for (long t = 0; t < millis; t += 50) {
            idleAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        idleAll();
    }

    public static void runUntil(BooleanSupplier condition) {
        // At most 200 rounds of 10 ms, about two seconds of app time. The clock advances only
        // while the condition is still false, then the assertion fails if it never holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idleAll();
            if (!condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
