/*
 * Holds process-wide interstitial state behind a lazily created singleton. It pairs an
 * InterstitialProvider that builds placement controllers with lookup tables of native UI configs
 * and container layouts, keyed first by placement and then by vendor or ad type. init registers a
 * config-change listener once, and that listener reloads the provider's configs on the worker
 * thread. activatePlacements calls init itself before enabling placements. InterstitialLoader uses
 * toInterstitialAds to convert its loaded ads.
 */
package net.vallara.ads.interstitialad;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdObject;
import net.vallara.ads.base.ContainerView;
import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHandlers;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class InterstitialAdManager {
    private static InterstitialAdManager instance = null;
    private boolean initialized = false;
    private Map<String, Map<String, NativeInterstitial.UI.Config> > nativeUIs;
    private Map<String, Map<String, ContainerView.Layout> > containerViews;
    private InterstitialProvider adProvider;

    private InterstitialAdManager() {
        nativeUIs = new HashMap<>();
        containerViews = new HashMap<>();
        adProvider = new InterstitialProvider();
    }

    /**
     * Input order is kept. QuietAd is tested first, so an ad that already is one passes through
     * unchanged, while AdObject and ExpressAd are wrapped. An ExpressAd is kept only at exactly
     * 320 by 480, so a 300 by 250 one is dropped; any other Ad type is dropped too.
     */
    static List<QuietAd> toInterstitialAds(List<Ad> loadedAds) {
        List<QuietAd> ads = new ArrayList<>();
        for (Ad ad : loadedAds) {
            if (ad instanceof QuietAd) {
                ads.add((QuietAd) ad);
            } else if (ad instanceof AdObject) {
                ads.add(new NativeInterstitial.NativeInterstitialAd(ad.getPlacementName(), (AdObject) ad));
            } else if (ad instanceof ExpressAd) {
                ExpressAd expressAd = (ExpressAd) ad;
                if (expressAd.getSize().getWidth() == 320 && expressAd.getSize().getHeight() == 480) {
                    ads.add(new ExpressInterstitial.ExpressInterstitialAd(ad.getPlacementName(), expressAd));
                }
            }
        }
        return ads;
    }

    public static InterstitialLoader newLoader(String placementName) {
        return new InterstitialLoader(placementName);
    }

    /**
     * synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    public AdPlacementController createAdProvider(Context context, String placementID) {
        return adProvider.createAdProvider(context, placementID);
    }

    /**
     * Both names are lowercased, so neither may be null. A placement with no table falls back to
     * default/default. A known placement with no entry for vendor falls back to that placement's
     * own default entry, which may be null. For example, placement Main with vendor X looks in
     * main, misses x and returns main's default.
     */
    public NativeInterstitial.UI.Config getNativeUI(String placementName, String vendor) {
        //查找一次placement
        Map<String, NativeInterstitial.UI.Config> uiConfigs = nativeUIs.get(placementName.toLowerCase());
        if (uiConfigs == null) {
            if (nativeUIs.get("default") == null) {
                return null;
            } else {
                return nativeUIs.get("default").get("default");
            }
        }

        //查找一次vender
        if (uiConfigs.get(vendor.toLowerCase()) == null) {
            return uiConfigs.get("default");
        } else {
            return uiConfigs.get(vendor.toLowerCase());
        }
    }

    /**
     * Runs at most once, guarded by initialized under the instance lock, so repeated calls don't
     * stack listeners. Each config change posts reloadConfigs to run on the worker handler's
     * thread.
     */
    public synchronized void init(Application application)
    {
        if(initialized)
        {
            return;
        }
        
        Logger.infoTagged("AcbAdsInit", "AcbInterstitialAdManager  init");
        initialized = true;
        AdsConfig.addChangeListener(new ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                ThreadHandlers.getInstance().getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adProvider.reloadConfigs();
                    }
                });
            }
        });
        Logger.infoTagged("AcbAdsInit", "AcbInterstitialAdManager  init  end");
    }

    public void activatePlacements(String... placements) {
        Logger.infoTagged("AcbAdsInit", "AcbInterstitialAdManager  activePlacementInProcess");
        
        //lazy invoke
        getInstance().init(AppContext.getApplication());

        // A null or empty list changes nothing; otherwise the placements are enabled in the
        // provider and stored under CONFIG_PLACEMENTS.
        if (placements != null && placements.length > 0) {
            adProvider.enablePlacements(placements);
            AdsConfig.putValue("CONFIG_PLACEMENTS",
                    placements);
        }

        Logger.infoTagged("AcbAdsInit", "AcbInterstitialAdManager  activePlacementInProcess end");
    }

    /**
     * Uses the same two-level fallback as getNativeUI, keyed by placement and then by ad type.
     */
    public ContainerView.Layout getContainerView(String placementName, String adType) {
        Map<String, ContainerView.Layout> containerViewList = containerViews.get(placementName.toLowerCase());
        if (containerViewList == null) {
            if (containerViews.get("default") == null) {
                return null;
            } else {
                return containerViews.get("default").get("default");
            }
        }

        if (containerViewList.get(adType.toLowerCase()) == null) {
            return containerViewList.get("default");
        } else {
            return containerViewList.get(adType.toLowerCase());
        }
    }
}
