package net.vallara.common.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import net.vallara.common.analytics.flurry.FacebookEventLogger;
import net.vallara.common.analytics.flurry.FlurryLogger;
import net.vallara.common.utils.FirebaseLogger;

/**
 * The one analytics path: each event goes to Flurry, Facebook app events and Firebase.
 */
public class AnalyticsCore {

    private static Context context;
    private static FlurryLogger flurryLogger;
    private static FacebookEventLogger facebookLogger;

    /**
     * Only the first call takes effect, and later contexts are ignored. Until init runs, logEvent
     * drops events and the session calls do nothing.
     */
    public static synchronized void init(Context appContext) {
        if (context != null) {
            return;
        }
        context = appContext;
        flurryLogger = new FlurryLogger(appContext);
        facebookLogger = new FacebookEventLogger();
        facebookLogger.init(appContext);
    }

    /**
     * Does nothing before init.
     */
    public static void startSession() {
        if (flurryLogger != null) {
            flurryLogger.start(context);
        }
    }

    public static void stopSession() {
        if (flurryLogger != null) {
            flurryLogger.stop();
        }
    }

    /**
     * Values pass through String.valueOf, so a null value is logged as "null". The same pairs go
     * to all three loggers, and a null map sends the event with no params.
     */
    public static synchronized void logEvent(String eventId, Map<String, ?> params) {
        if (context == null) {
            return;
        }
        Map<String, String> values = new HashMap<>();
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
                bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        flurryLogger.logEvent(eventId, values);
        facebookLogger.logEventWithParams(eventId, bundle);
        FirebaseLogger.logEvent(context, eventId, values);
    }

    /**
     * Logs an event with params in key-value pairs; an odd trailing key is dropped.
     */
    public static void logEvent(String eventId, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // The key-value list ("a", "1", "b") gives {a=1}. A null array gives no params. A repeated
        // key keeps its last value.
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        logEvent(eventId, params);
    }

    public static void logEventNow(String eventId) {
        // An empty map, so the event goes out with no params.
        logEvent(eventId, new HashMap<String, String>());
    }

    public static void logEventImmediately(String eventId, Map<String, String> params) {
        logEvent(eventId, params);
    }
}
