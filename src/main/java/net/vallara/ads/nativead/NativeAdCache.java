/*
 * Caches native-ad placement configs read from the "nativeAds" section of AdsConfig and gives the
 * PlacementManager base class a controller per placement. getConfig builds a config on first
 * request and stores it only when parsing succeeds. reloadPlacements re-reads every cached entry,
 * removes those that no longer parse, and then calls the base reload. Both methods synchronize on
 * the instance, so they do not race on the map.
 */
package net.vallara.ads.nativead;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.ads.placement.PlacementManager;

public class NativeAdCache extends PlacementManager
{
    private HashMap<String, PlacementConfig> placements = new HashMap<>();

    /**
     * A placement with no valid config still reaches getLoader, which then receives null.
     */
    protected AdPlacementController fetchAd(Context context, String placementName)
    {
        return getLoader(context, getConfig(placementName));
    }

    protected synchronized void reloadPlacements()
    {
        // The explicit iterator allows it.remove() during traversal. put() on an existing key is
        // not a structural change, so it does not trigger a ConcurrentModificationException
        // either.
        for (Iterator<Map.Entry<String, PlacementConfig>> it = placements.entrySet().iterator(); it.hasNext(); )
        {
            String placement = it.next().getKey();
            PlacementConfig placementConfig = PlacementConfig.create(placement, AdsConfig.getValues("nativeAds", placement));

            if (placementConfig != null)
            {
                placements.put(placement, placementConfig);
            }
            else
            {
                it.remove();
            }
        }
        reload();
    }

    @Override
    protected boolean shouldLoad(String placementName)
    {
        String strategy = AdsConfig.getString("", "nativeAds", placementName, "preload", "strategy");
        // Preloading is on only for strategy "session" or "app", in any letter case; a missing
        // value reads as "" and disables it.
        return "session".equalsIgnoreCase(strategy) || "app".equalsIgnoreCase(strategy);
    }

    @Override
    protected synchronized PlacementConfig getConfig(String placementName)
    {
        if (placementName == null)
        {
            return null;
        }

        if (placements.get(placementName) != null)
        {
            return placements.get(placementName);
        }

        PlacementConfig placementConfig = PlacementConfig.create(placementName, AdsConfig.getValues("nativeAds", placementName));
        // A config that fails to parse is not cached, so every later call for that name parses it
        // again.
        if (placementConfig != null)
        {
            placements.put(placementName, placementConfig);
        }
        return placementConfig;
    }
}
