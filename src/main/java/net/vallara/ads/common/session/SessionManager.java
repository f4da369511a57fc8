package net.vallara.ads.common.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tormerio.app.framework.AppFramework;

import net.vallara.ads.common.event.PermissionNames;
import net.vallara.ads.common.util.AppContext;

/**
 * The app's session: it starts when the first activity starts and ends when the last one stops,
 * or by hand; start and end reach the framework's event centre and, by a protected broadcast,
 * the ads' event centre.
 */
public class SessionManager {

    private static int startedActivities;
    private static boolean active;

    public static synchronized void onActivityStarted(Activity activity) {
        startedActivities++;
        // Every start calls startSession, but it notifies only when no session is active.
        startSession();
    }

    public static synchronized void onActivityStopped(Activity activity, boolean finishing) {
        // The guard keeps the count from going negative on an unmatched stop.
        if (startedActivities > 0) {
            startedActivities--;
        }
        // A stop that leaves the count at 0 also ends a session that was started by hand.
        if (startedActivities == 0) {
            endSession();
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static synchronized void startSession() {
        if (!active) {
            active = true;
            notifySession("SESSION_START");
        }
    }

    public static synchronized void endSession() {
        if (active) {
            active = false;
            notifySession("SESSION_END");
        }
    }

    private static void notifySession(String event) {
        AppFramework.getEventCenter().dispatchOnMainThread("hs.diverse.session." + event);

        Context context = AppContext.getContext();
        Intent intent = new Intent("net.acb.diverse.session." + event);
        // Sent only to this app's package, and only to receivers that hold the permission.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, PermissionNames.getPermissionName(context));
    }
}
