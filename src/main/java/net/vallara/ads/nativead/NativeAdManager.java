/*
 * Process-wide singleton that gives access to native-ad placements through one NativeAdCache. init
 * runs once: it registers a config-change listener that re-reads placements on the worker thread,
 * then activates the standby placement. activatePlacements enables the given names on the cache
 * and stores them in AdsConfig under "CONFIG_PLACEMENTS". getNativeAd and getStandbyAd both fetch
 * their controllers from the cache.
 */
package net.vallara.ads.nativead;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHandlers;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class NativeAdManager
{
    private NativeAdCache cache;

    private NativeAdManager()
    {
        cache = new NativeAdCache();
    }


    private static NativeAdManager instance = null;
    /**
     * Guards init, so the change listener is registered only once per instance.
     */
    private boolean initialized = false;

    public static synchronized NativeAdManager getInstance()
    {
        if (null == instance)
        {
            instance = new NativeAdManager();
        }
        return instance;
    }

    public AdPlacementController getNativeAd(Context context, String placement)
    {
        return cache.fetchAd(context, placement);
    }

    public synchronized void init(final Application application)
    {
        if (initialized)
        {
            return;
        }

        Logger.infoTagged("AcbAdsInit", "AcbNativeAdManager  init ");

        // Set before activatePlacements runs, because activatePlacements calls init again. That
        // nested call re-enters the same lock and returns immediately instead of recursing.
        initialized = true;
        AdsConfig.addChangeListener(new ConfigChangeListener()
        {
            @Override
            public void onConfigChanged()
            {
                // Reloading is moved onto the shared worker thread instead of running on the
                // thread that delivers the config notification.
                ThreadHandlers.getInstance().getWorkerHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        cache.reloadPlacements();
                    }
                });
            }
        });

        activatePlacements("AcbAdsStandby");

        Logger.infoTagged("AcbAdsInit", "AcbNativeAdManager  init  end");
    }



    public void activatePlacements(String... placements)
    {
        Logger.infoTagged("AcbAdsInit", "AcbNativeAdManager  activePlacementInProcess ");

        // Makes sure init has run before any placement is enabled; when called from within init it
        // returns at once.
        getInstance().init(AppContext.getApplication());
        // A null or empty list is ignored, and nothing is enabled or stored.
        if (placements != null && placements.length > 0)
        {
            cache.enablePlacements(placements);

            AdsConfig.putValue("CONFIG_PLACEMENTS", placements);
        }

        Logger.infoTagged("AcbAdsInit", "AcbNativeAdManager  activePlacementInProcess end");
    }

    public AdPlacementController getStandbyAd()
    {
        // Uses the same placement name that init activates.
        return getNativeAd(AppContext.getContext(), "AcbAdsStandby");
    }

}
