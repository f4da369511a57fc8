/*
 * A single AppLovin interstitial ad. show only registers it with the shared
 * ApplovinInterstitialManager under its first placement id, and release removes that registration
 * after the base release. The displayed, clicked and dismissed callbacks from the manager are
 * passed on as the matching base-class notifications.
 */
package net.vallara.ads.adadapter.ApplovinInterstitialAdapter;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.NetworkManager;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.common.util.Logger;

public class ApplovinInterstitialAd extends QuietAd implements NetworkManager.NetworkAd {
    public ApplovinInterstitialAd(AdNetworkConfig config) {
        super(config);
    }

    @Override
    public void show() {
        Logger.infoTagged("AcbApplovinInterstitialAd", "showAd: " + config.getPlacementIds()[0]);
        ApplovinInterstitialManager.getInstance().registerShow(config.getPlacementIds()[0], this);
    }
    @Override
    protected void release() {
        super.release();
        Logger.infoTagged("AcbApplovinInterstitialAd", "on Ad released");
        // Must use the same first placement id as show, or the registration made there would stay
        // in place.
        ApplovinInterstitialManager.getInstance().unregisterShow(config.getPlacementIds()[0], this);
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

    /**
     * Left empty: an interstitial sends no reward notification, unlike
     * ApplovinRewardedVideoAd.onRewarded.
     */
    @Override
    public void onRewarded() {
    }
}
