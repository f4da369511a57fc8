/*
 * Keeps a cache of rewarded placement configs, each built from the config section rewardedAds then
 * the placement name. getConfig fills the cache on demand, and reloadPlacements rebuilds every
 * cached entry after a config change, dropping the ones whose section became empty, before the
 * base class reloads.
 */
package net.vallara.ads.reward;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.ads.placement.PlacementManager;

public class RewardedAdProvider extends PlacementManager {

    private HashMap<String, RewardedPlacement> placements = new HashMap<>();

    protected AdPlacementController getLoader(Context context, String placementName) {
        return getLoader(context, getConfig(placementName));
    }

    /**
     * Synchronized with getConfig because it runs on the worker thread. Putting a value under an
     * existing key does not change the map's structure, so the iteration continues without error.
     */
    protected synchronized void reloadPlacements() {
        Iterator<Map.Entry<String, RewardedPlacement>> iterator = placements.entrySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            RewardedPlacement placement = RewardedPlacement.fromConfig(key, AdsConfig.getValues("rewardedAds", key));
            if (placement == null) {
                iterator.remove();
            } else {
                placements.put(key, placement);
            }
        }
        reload();
    }

    @Override
    protected boolean shouldLoad(String placementName) {
        // A missing strategy reads as "" and so returns false; only "session" or "app" (in any
        // case) enables preloading.
        String strategy = AdsConfig.getString("", "rewardedAds", placementName, "preload", "strategy");
        if ("session".equalsIgnoreCase(strategy)) {
            return true;
        } else if ("app".equalsIgnoreCase(strategy)) {
            return true;
        }
        return false;
    }

    @Override
    protected synchronized PlacementConfig getConfig(String placementName) {
        if (placementName == null) {
            return null;
        }
        if (placements.get(placementName) != null) {
            return placements.get(placementName);
        }

        RewardedPlacement rewardedPlacement = RewardedPlacement.fromConfig(placementName, AdsConfig.getValues("rewardedAds", placementName));

        if (rewardedPlacement != null) {
            placements.put(placementName, rewardedPlacement);
        }
        return rewardedPlacement;
    }
}
