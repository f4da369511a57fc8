/*
 * Loads interstitial ads for one placement through the AdLoader machinery and hands the results to
 * a Callback as QuietAd lists.
 */
package net.vallara.ads.interstitialad;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.AdPlacementController;

public class InterstitialLoader extends AdLoader {
    InterstitialLoader(String placementName) {
        super(placementName);
    }

    @Override
    protected AdPlacementController getProvider() {
        // The controller is created on first use from the manager's shared provider and cached in
        // the inherited provider field.
        if (null == provider) {
            provider = InterstitialAdManager.getInstance().createAdProvider(context, placementName);
        }
        return provider;
    }

    public void load(int num, final Callback callback) {
        AdLoader.Listener listener = null;
        // With a null callback no listener is made, and startLoad receives null. Loaded ads pass
        // through toInterstitialAds, so the list can be shorter than what was loaded, for example
        // when an express ad isn't 320 by 480.
        if (null != callback) {
            listener = new Listener() {
                @Override
                public void onAdsLoaded(AdLoader loader, List<Ad> ads) {
                    callback.onAdsLoaded((InterstitialLoader) loader, InterstitialAdManager.toInterstitialAds(ads));
                }

                @Override
                public void onAdsFailed(AdLoader loader, ErrorInfo errorInfo) {
                    callback.onLoadFailed((InterstitialLoader) loader, errorInfo);
                }
            };
        }
        startLoad(num, listener);
    }

    public interface Callback {
        void onAdsLoaded(InterstitialLoader loader, List<QuietAd> ads);
        void onLoadFailed(InterstitialLoader loader, ErrorInfo errorInfo);
    }
}
