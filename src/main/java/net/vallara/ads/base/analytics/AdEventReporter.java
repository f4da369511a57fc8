/*
 * Turns ad lifecycle facts into analytics events. The duration formatters sort milliseconds into
 * text ranges. putPlacementIds fills the id keys that FirebaseEventLogger later joins, and
 * sendRepeatedEvent replays one event a given number of times on the main thread. reportAdCount
 * and reportDeadAds share one preference per placement: the first stores the current ad count, and
 * the second later reports that stored count as discarded dead ads and resets it to zero.
 */
package net.vallara.ads.base.analytics;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.vallara.AppCore;
import net.vallara.ads.common.prefs.PrefsManager;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.placement.PlacementConfig;

public class AdEventReporter {


    /**
     * Converts milliseconds to seconds and finds the half-open bucket [i, i+step) below maxVal.
     * The labels keep double formatting, so 1200 ms with step 0.5 gives "1.0-1.5s". Durations at
     * or above maxVal, or negative ones, match no bucket and get the open label, e.g. "10.0s-".
     */
    private static String formatDuration(long dur, double maxVal, double step) {
        double second = dur / 1000f;
        String durationRange = "";
        for (double i = 0; i < maxVal; i += step) {
            if (second >= i && second < i + step) {
                durationRange = i + "-" + (i + step) + "s";
                break;
            }
        }
        if (TextUtils.isEmpty(durationRange)) {
            durationRange = maxVal + "s-";
        }

        return durationRange;
    }

    public static String formatFine(long dur) {
        return formatDuration(dur, 10, 0.5);
    }

    /**
     * Uses two-second buckets up to 30 s, so 5000 ms gives "4.0-6.0s".
     */
    public static String formatCoarse(long dur) {
        return formatDuration(dur, 30, 2);
    }

    /**
     * Posting to the main looper makes the logging run there, whichever thread calls this. A count
     * of zero or less logs nothing.
     */
    public static void sendRepeatedEvent(final String eventName, final Map<String, String> params, final int count) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    if (AppCore.analytics != null) {
                        FirebaseEventLogger.logAdEvent(eventName, params);
                    }
                }
            }
        });
    }

    public static void putPlacementIds(Map<String, String> params, String[] placementIds) {
        String key;
        String value;
        // Only the first three ids are recorded, as id0, id1 and id2. A null or empty array
        // records the placeholder under id0 instead.
        if (placementIds != null && placementIds.length > 0) {
            for (int i = 0; i < placementIds.length; ++i) {
                if (i == 0) {
                    key = "id0";
                    value = placementIds[0];
                } else if (i == 1) {
                    key = "id1";
                    value = placementIds[1];
                } else {
                    key = "id2";
                    value = placementIds[2];
                }
                params.put(key, value);
            }

        } else {
            key = "id0";
            value = "defaultId";
            params.put(key, value);
        }
    }

    public static void reportDeadAds(PlacementConfig placementConfig) {

        String placementName = placementConfig.getPlacementName();
        String adsCountKey = "AdsCount_" + placementName;
        Integer deadCount = PrefsManager.getInstance().getInt(adsCountKey, 0);
        if (deadCount != 0) {
            Logger.verbose("AcbAdPlacementController_AdsCount", "Dead Ads: " + deadCount);
            Map<String, String> params = new HashMap<>();
            params.put("placement_name", placementConfig.getPlacementName());
            params.put("reason", "dead");
            sendRepeatedEvent("ad_discard", params, deadCount);
            PrefsManager.getInstance().putInt(adsCountKey, 0);
        }
    }

    public static void reportAdCount(PlacementConfig placementConfig, int adCount) {
        String placementName = placementConfig.getPlacementName();
        String adsCountKey = "AdsCount_" + placementName;
        int oldAdCount = PrefsManager.getInstance().getInt(adsCountKey, 0);
        if (oldAdCount != adCount) {
            Logger.verbose("AcbAdPlacementController_AdsCount", "Count changed: " + oldAdCount + " to " + adCount);
            PrefsManager.getInstance().putInt(adsCountKey, adCount);
        }

    }

}
