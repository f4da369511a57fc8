package net.vallara.ads.common.analytics;

import net.vallara.ads.base.analytics.FlurrySampling;
import net.vallara.common.analytics.AnalyticsCore;

import java.util.Map;

public class AnalyticsTracker {

    /**
     * @param eventId  - The Event ID of the thing you want to track.
     * @param keyValue - The Event details Parameters.
     */
    public static void trackEvent(final String eventId, Map<String, Object> keyValue) {
        if (!isAnalyticsAvailable()) {
            return;
        }
        AnalyticsCore.logEvent(eventId, keyValue);
    }

    /**
     * Logs the event only when this client is sampled.
     *
     * @param eventId  - The Event ID of the thing you want to track.
     * @param keyValue - The Event details Parameters.
     */
    public static void trackEventWithValues(final String eventId, String... keyValue) {
        if (!isAnalyticsAvailable()) {
            return;
        }

        // Unlike trackEvent, this variant drops the event unless FlurrySampling reports this
        // client as sampled.
        boolean needsTrack = FlurrySampling.isSampled();

        if (needsTrack) {
            AnalyticsCore.logEvent(eventId, keyValue);
        }
    }

    /**
     * Return true if analytics is available; otherwise false.
     */
    public static boolean isAnalyticsAvailable() {
        try {
            // Touching the class literal makes the runtime resolve AnalyticsCore. When that class
            // is absent an Error such as NoClassDefFoundError is thrown, which is why Throwable is
            // caught.
            AnalyticsCore.class.getSimpleName();
        } catch (Throwable throwable) {
            return false;
        }
        return true;
    }
}
