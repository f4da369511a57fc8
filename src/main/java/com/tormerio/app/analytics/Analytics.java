package com.tormerio.app.analytics;

import java.util.HashMap;
import java.util.Map;

import net.vallara.common.analytics.AnalyticsCore;

@SuppressWarnings("unused")
public class Analytics {

    /**
     * Call this method to track start app session.
     */
    public static void startSession() {
        AnalyticsCore.startSession();
    }

    /**
     * Logs an analytics event with no params.
     * 
     * @param eventID Event ID.
     */
    public static void logEvent(String eventID) {
        // Passes a fresh empty map rather than null. A call with only an ID resolves to this
        // overload, not the varargs one.
        AnalyticsCore.logEvent(eventID, new HashMap<String, String>());
    }

    /**
     * Logs an analytics event with the given params.
     * 
     * @param eventID Event ID.
     * @param params Param map.
     */
    public static void logEvent(String eventID, Map<String, String> params) {
        AnalyticsCore.logEvent(eventID, params);
    }

    /**
     * Logs an analytics event with <b>2N</b> params.
     *
     * @param eventID Event ID.
     * @param params Param string in N pairs, the odd string will be the key and the even string will be the value.
     */
    public static void logEvent(String eventID, String... params) {
        // Keys and values alternate. For example, ("id", "a", "1", "b", "2") logs a=1 and b=2.
        AnalyticsCore.logEvent(eventID, params);
    }

    /**
     * Call this method to track end of app session.
     */
    public static void stopSession() {
        AnalyticsCore.stopSession();
    }


    /**
     * <p>Logs an analytics event now.</p>
     * 
     * @param eventID event ID
     */
    public static void logEventNow(String eventID) {
        // Only the event ID is passed here. logEventImmediately also passes a null second
        // argument.
        AnalyticsCore.logEventNow(eventID);
    }

    /**
     * <p>Logs an analytics event immediately.
     * 
     * @param eventID event ID
     */
    public static void logEventImmediately(String eventID) {
        // The null second argument means no params are sent with this event.
        AnalyticsCore.logEventImmediately(eventID, null);
    }


}
