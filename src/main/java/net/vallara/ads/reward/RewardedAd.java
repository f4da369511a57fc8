/*
 * Loader for one rewarded placement. It gets its placement controller from RewardAdManager the
 * first time it is needed and narrows the generic load callbacks to rewarded video results.
 */
package net.vallara.ads.reward;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.RewardVideoAd;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.AdPlacementController;

public class RewardedAd extends AdLoader {

    RewardedAd(String placementName) {
        super(placementName);
    }

    @Override
    protected AdPlacementController getProvider() {
        // The controller is fetched once and cached in the inherited field, using the inherited
        // context and placement name.
        if (provider == null) {
            provider = RewardAdManager.getInstance().loadAd(context, placementName);
        }
        return provider;
    }

    /**
     * 加载
     */
    public void load(int count, final LoadListener loadListener) {
        // A null listener is passed on as null, so the load runs without callbacks.
        startLoad(count, loadListener == null ? null : new AdLoader.Listener() {
            @Override
            public void onAdsLoaded(AdLoader placement, List<Ad> ads) {
                // The cast holds because this wrapper is only registered by a RewardedAd;
                // non-rewarded ads are filtered out of the result.
                loadListener.onLoaded((RewardedAd) placement, RewardAdManager.filterRewardedAds(ads));
            }

            @Override
            public void onAdsFailed(AdLoader placement, ErrorInfo errorInfo) {
                loadListener.onError((RewardedAd) placement, errorInfo);
            }
        });
    }

    public interface LoadListener {
        void onLoaded(RewardedAd placement, List<RewardVideoAd> ads);
        void onError(RewardedAd placement, ErrorInfo errorInfo);
    }
}
