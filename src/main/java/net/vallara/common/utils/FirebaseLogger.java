package net.vallara.common.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import net.vallara.ads.common.util.Logger;

/**
 * Logs analytics events to Firebase, and Firebase's debug messages.
 */
public class FirebaseLogger {

    public static void logDebug(String tag, String message) {
        Logger.debugTagged(tag, message);
    }

    /**
     * params must not be null. AnalyticsCore always passes a map, which is empty when there are no
     * params.
     */
    public static void logEvent(Context context, String eventId, Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
    }
}
