package h5adapter.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps count of the notifications the app has shown, by kind.
 */
public class NotificationHelper {

    public static void onNotificationShown(Context context, int kind) {
        SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        prefs.edit().putInt("shown_" + kind, prefs.getInt("shown_" + kind, 0) + 1).apply();
    }
}
