/*
 * A rewarded video ad that holds no SDK object of its own. Showing and releasing go to
 * AdmobRewardManager under the shared key. The click, close and display calls the manager makes on
 * it through ManagedAd become the base class's ad notifications.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.RewardVideoAd;
import net.vallara.ads.base.SharedAdManager;
import net.vallara.ads.common.util.Logger;

public class AdmobRewardedVideoAd extends RewardVideoAd implements SharedAdManager.ManagedAd {

    public AdmobRewardedVideoAd(AdNetworkConfig config) {
        super(config);
    }

    @Override
    public void showAd() {
        Logger.infoTagged("AcbAdmobRewardAd", "show(), AcbAdmobRewardedVideoAd show ");

        // Plays whatever the shared SDK instance has loaded; if nothing is loaded, nothing
        // happens.
        AdmobRewardManager.getInstance().show(AdmobRewardManager.rewardAdKey, this);
    }

    @Override
    public void release() {
        super.release();

        Logger.debugTagged("AcbAdmobRewardAd", "on Ad released");
        AdmobRewardManager.getInstance().release(AdmobRewardManager.rewardAdKey, this);
    }

    @Override
    protected void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick() {
        notifyAdClicked();
    }

    @Override
    public void close() {
        // close dismisses the ad, while onClosed only reports a close to listeners.
        dismiss();
    }

    @Override
    public void onClosed() {
        notifyAdClosed();
    }

    @Override
    public void onDisplayed() {
        notifyAdDisplayed();
    }
}
