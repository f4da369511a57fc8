/*
 * Rewarded placement config, created only from a non-empty config map.
 */
package net.vallara.ads.reward;

import java.util.Map;

import net.vallara.ads.placement.PlacementConfig;

public class RewardedPlacement extends PlacementConfig {
    protected RewardedPlacement(String placementName, Map<String, ?> config) {
        super(placementName, config);
    }

    /**
     * A null or empty map gives null, which callers treat as "no such placement" and do not cache.
     */
    public static RewardedPlacement fromConfig(String placementName, Map<String, ?> config) {
        if (config == null || config.size() == 0) {
            return null;
        }
        return new RewardedPlacement(placementName, config);
    }
}
