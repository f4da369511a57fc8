/*
 * Wraps one loaded Facebook rewarded video so the shared reward-ad base class can show it and
 * release it. The constructor points the video's listener at this object's own listener, so
 * playback events go here and not to the listener used while loading. Click, impression,
 * completion and close are passed on to the base-class callbacks. The video is destroyed when the
 * user closes it and again on release, each time only if the reference is non-null.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.common.util.Logger;

public class FacebookRewardAd extends AcbRewardAd
{
    private static final String TAG = "AcbFBRewardAd";
    private RewardedVideoAd rewardedVideoAd;

    public FacebookRewardAd(AdNetworkConfig adNetworkConfig, RewardedVideoAd rewardedVideoAd)
    {
        super(adNetworkConfig);
        this.rewardedVideoAd = rewardedVideoAd;
        // Instance field initializers run right after super(), so adListener is already assigned
        // here even though it is declared further down.
        rewardedVideoAd.setAdListener(adListener);
    }

    @Override
    public void show()
    {
        Logger.infoTagged(TAG, "show(), rewardAd = " + rewardedVideoAd + "; rewardedVideoAd.isAdLoaded() = " + rewardedVideoAd.isAdLoaded());

        // If the ad is not loaded, show() does nothing and reports nothing.
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded())
        {
            rewardedVideoAd.show();
        }
    }

    @Override
    protected void doRelease()
    {
        super.doRelease();
        Logger.debugTagged(TAG, "doRelease");
        if (rewardedVideoAd != null)
        {
            rewardedVideoAd.destroy();
        }
    }

    @Override
    protected void onRewardClosed()
    {
        // The base class is told about the close first, and only then is the video destroyed.
        super.onRewardClosed();
        if(rewardedVideoAd != null)
        {
            rewardedVideoAd.destroy();
        }
    }

    private RewardedVideoAdListener adListener = new RewardedVideoAdListener()
    {
        @Override
        public void onError(final Ad ad, final AdError adError)
        {

        }

        @Override
        public void onAdLoaded(final Ad ad)
        {

        }

        @Override
        public void onAdClicked(final Ad ad)
        {
            Logger.infoTagged(TAG, "RewardAd clicked");
            onRewardClicked();
        }

        @Override
        public void onLoggingImpression(final Ad ad)
        {
            Logger.infoTagged(TAG, "RewardAd start to display");
            // Facebook's impression callback is reported as the moment the ad is displayed.
            onRewardDisplay();
        }

        @Override
        public void onRewardedVideoCompleted()
        {
            Logger.infoTagged(TAG, "RewardAd play to end");
            onRewardCompleted();
        }

        @Override
        public void onRewardedVideoClosed()
        {
            Logger.infoTagged(TAG, "RewardAd closed");
            // 广告用户已退出
            onRewardClosed();

        }
    };
}
