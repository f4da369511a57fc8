/*
 * A single AppLovin rewarded video ad. show registers it with the shared
 * ApplovinRewardedVideoManager under its first placement id. The manager's displayed, clicked,
 * dismissed and rewarded callbacks become the matching base notifications, and release removes the
 * registration.
 */
package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.NetworkManager;
import net.vallara.ads.base.RewardedAd;

public class ApplovinRewardedVideoAd extends RewardedAd implements NetworkManager.NetworkAd {
    public ApplovinRewardedVideoAd(AdNetworkConfig config) {
        super(config);
    }

    @Override
    public void show() {
        ApplovinRewardedVideoManager.getInstance().registerShow(config.getPlacementIds()[0], this);
    }
    @Override
    protected void release() {
        // Unregisters before the base release, which is the reverse of the order
        // ApplovinInterstitialAd.release uses.
        ApplovinRewardedVideoManager.getInstance().unregisterShow(config.getPlacementIds()[0], this);
        super.release();
    }
    @Override
    public void onDisplayed() {
        notifyDisplayed();
    }

    @Override
    public void onClicked() {
        notifyClicked();
    }

    @Override
    public void onDismissed() {
        notifyDismissed();
    }

    @Override
    public void onRewarded() {
        // The manager raises onAdRewarded only for fully watched playback, so this notification
        // follows only a complete view.
        notifyRewarded();
    }
}
