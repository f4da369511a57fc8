/*
 * Builds the placement config for interstitial ads by overriding PlacementConfig's hooks: every
 * vendor gets an ExpressAdLayout fixed at 320 by 480, and the pool's items come from
 * AdNetworkConfig.create.
 */
package net.vallara.ads.interstitialad;

import java.util.Map;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.expressad.ExpressAdConfig.ExpressAdLayout;
import net.vallara.ads.placement.PlacementConfig;

public class ExpressInterstitialConfig extends PlacementConfig {
    /**
     * These sizes match the 320 by 480 check in InterstitialAdManager.toInterstitialAds, which
     * drops express ads of any other size.
     */
    private final int adWidth = 320;
    private final int adHeight = 480;

    protected ExpressInterstitialConfig(String placementName, Map<String, ?> mapSettings) {
        super(placementName, mapSettings);
    }

    /**
     * Returns null for a null or empty settings map, which InterstitialProvider treats as no
     * config for the placement.
     */
    public static ExpressInterstitialConfig create(String name, Map<String, ?> mapSettings) {
        return (mapSettings == null || mapSettings.size() == 0) ? null : new ExpressInterstitialConfig(name, mapSettings);
    }

    @Override
    protected VendorCommonConfig createVendorConfig(Map<String, ?> mapSettings) {
        return new ExpressAdLayout(mapSettings, adWidth, adHeight);
    }

    @Override
    protected PoolConfig createPoolConfig(String placementName, Map<String, ?> mapSettings, VendorCommonConfig config) {
        return new ExpressInterstitialLoader(mapSettings, placementName, config);
    }

    public class ExpressInterstitialLoader extends PoolConfig {
        protected ExpressInterstitialLoader(Map<String, ?> map, String placementName, VendorCommonConfig commonConfig) {
            super(map, placementName, commonConfig);
        }

        @Override
        protected AdNetworkConfig createAdItem(Map<String, ?> map, String placementName, VendorCommonConfig vendorConfig) {
            return AdNetworkConfig.create(map, placementName, vendorConfig);
        }
    }
}
