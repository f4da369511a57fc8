/*
 * Caches one ExpressInterstitialConfig per placement name, built from the interstitialAds section
 * of AdsConfig, for PlacementManager to build controllers from. getConfig fills the cache on
 * demand and reloadConfigs refreshes it after a config change; both lock on the provider.
 */
package net.vallara.ads.interstitialad;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.ads.placement.PlacementManager;

public class InterstitialProvider extends PlacementManager {
    private HashMap<String, ExpressInterstitialConfig> configs;

    public InterstitialProvider() {
        configs = new HashMap<>();
    }

    protected AdPlacementController createAdProvider(Context context, String placementName) {
        PlacementConfig config = getConfig(placementName);
        return getLoader(context, config);
    }

    protected synchronized void reloadConfigs() {
        /*
        This can actively delete items, which is safe in Java
         */
        for (Iterator<Map.Entry<String, ExpressInterstitialConfig>> it = configs.entrySet().iterator(); it.hasNext(); ) {
            String placementName = it.next().getKey();

            Map<String, ?> map = AdsConfig.getValues("interstitialAds", placementName);
            ExpressInterstitialConfig config = ExpressInterstitialConfig.create(placementName, map);
            if (config != null) {
                configs.put(placementName, config);
            } else {
                it.remove();
            }
        }

        reload();
    }

    @Override
    protected boolean shouldLoad(String placementName) {
        String strategy = AdsConfig.getString("", "interstitialAds", placementName, "preload", "strategy");
        // Only the session and app strategies, in any letter case, turn preloading on; a missing
        // value reads as the empty default and gives false.
        if ("session".equalsIgnoreCase(strategy))
            return true;
        else if ("app".equalsIgnoreCase(strategy))
            return true;

        return false;
    }

    @Override
    protected synchronized PlacementConfig getConfig(String placementName) {
        if (placementName == null) {
            return null;
        }
        if (configs.get(placementName) != null) {
            return configs.get(placementName);
        }
        Map<String, ?> map = AdsConfig.getValues("interstitialAds", placementName);
        ExpressInterstitialConfig config = ExpressInterstitialConfig.create(placementName, map);
        // A null config isn't cached, so the next call for that placement reads AdsConfig again.
        if (config != null) {
            configs.put(placementName, config);
        }
        return config;
    }
}
