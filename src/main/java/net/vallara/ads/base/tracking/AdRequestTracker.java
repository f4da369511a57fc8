package net.vallara.ads.base.tracking;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.Logger;

/**
 * Times the requests to the ad networks: an event started with its params is logged with its
 * elapsed time when it ends.
 */
public class AdRequestTracker {
    private static final Map<String, Long> startTimes = new HashMap<>();
    private static final Map<String, String> descriptions = new HashMap<>();
    private static int count;

    public static synchronized String startEvent(String eventName, String... keyValues) {
        // The counter keeps ids unique even for the same name, e.g. "load#1", then "load#2".
        String eventId = eventName + "#" + (++count);
        StringBuilder description = new StringBuilder(eventName);
        // Params come as key, value pairs, and an odd last key is dropped. E.g. ("load", "net",
        // "x", "y") gives "load net=x".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            description.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        startTimes.put(eventId, System.currentTimeMillis());
        descriptions.put(eventId, description.toString());
        return eventId;
    }

    public static synchronized void endEvent(String eventId) {
        // An unknown or already ended id is ignored.
        Long start = startTimes.remove(eventId);
        if (start != null) {
            Logger.debugTagged("AdRequestTracker", descriptions.remove(eventId) + " took " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
