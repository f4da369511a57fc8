/*
 * Process-wide entry point for rewarded video ads. The lazily created singleton owns one
 * RewardedAdProvider. init subscribes to config changes so that cached placements are rebuilt on
 * the worker thread, and activatePlacements makes sure init has run before enabling the named
 * placements and recording them in config. RewardedAd instances from getPlacement reach the
 * provider through loadAd.
 */
package net.vallara.ads.reward;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.RewardVideoAd;
import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHandlers;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class RewardAdManager {

    private static volatile RewardAdManager instance;

    private boolean initialized;
    private RewardedAdProvider provider = new RewardedAdProvider();

    private RewardAdManager() {
    }

    /**
     * Keeps only RewardVideoAd instances and preserves their order; other ad types are dropped.
     */
    static List<RewardVideoAd> filterRewardedAds(List<Ad> ads) {
        List<RewardVideoAd> rewardAds = new ArrayList<>();

        for (Ad ad : ads) {
            if (ad instanceof RewardVideoAd) {
                rewardAds.add((RewardVideoAd) ad);
            }
        }

        return rewardAds;
    }

    /**
     * Creates a new loader on every call; there is no caching per placement name.
     */
    public static RewardedAd getPlacement(String placementName) {
        return new RewardedAd(placementName);
    }

    /**
     * Double-checked locking on a volatile field, so only one instance is ever published.
     */
    public static RewardAdManager getInstance() {
        if (instance == null) {
            synchronized (RewardAdManager.class) {
                if (instance == null) {
                    instance = new RewardAdManager();
                }
            }
        }

        return instance;
    }

    public AdPlacementController loadAd(Context context, String placementName) {
        return provider.getLoader(context, placementName);
    }

    /**
     * Requires AdsConfig.setConfig to have run first: otherwise the listener registration is
     * dropped, and because initialized is already true, later calls do not retry.
     */
    public synchronized void init(Application application) {
        if (initialized) {
            return;
        }
        Logger.infoTagged("AcbAdsInit", "AcbRewardAdManager  init ");

        initialized = true;
        AdsConfig.addChangeListener(new ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                // The reload runs on the worker handler rather than on the thread that delivers
                // the config change.
                ThreadHandlers.getInstance().getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        provider.reloadPlacements();
                    }
                });
            }
        });
        Logger.infoTagged("AcbAdsInit", "AcbRewardAdManager  init  end");

    }

    public void activatePlacements(String... placements) {
        Logger.infoTagged("AcbAdsInit", "AcbRewardAdManager  activePlacementInProcess ");
        RewardAdManager.getInstance().init(AppContext.getApplication());

        // A null or empty argument only makes sure init has run.
        if (placements != null && placements.length > 0) {
            provider.enablePlacements(placements);
            AdsConfig.putValue("CONFIG_PLACEMENTS", placements);
        }
        Logger.infoTagged("AcbAdsInit", "AcbRewardAdManager  activePlacementInProcess  end");

    }
}
