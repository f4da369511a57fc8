/*
 * Loads a single Facebook rewarded video for the base reward adapter and hands it over as a
 * FacebookRewardAd. onLoad builds the video from the first placement id, attaches the loading
 * listener and starts the request. The listener either reports a failure through onLoadFailed or
 * posts to the Handler made in onLoad, where the ad is wrapped and passed to addAds. The
 * rewardedVideoAd field is shared by onLoad, the listener and onCancel. It is set to null once the
 * wrapper owns the video, so a later cancel does not destroy an ad that has already been handed
 * out.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbRewardAdapter;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.common.util.Logger;

public class FacebookRewardedVideoAdapter extends AcbRewardAdapter
{
    private static final String TAG = "FacebookRewardAdapter";

    public FacebookRewardedVideoAdapter(Context context, AdNetworkConfig adNetworkConfig)
    {
        super(context, adNetworkConfig);
    }

    /**
     * 检查 Facebook SDK 是否可用。
     *
     * @param context 上下文。
     * @return 可用时返回 true。
     */
    public static boolean initSDK(Context context)
    {
        try
        {
            // Touching the class objects forces them to link. If the Facebook SDK is missing at
            // runtime this throws a NoClassDefFoundError, which the catch below turns into false.
            RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        }
        catch (Error error)
        {
            return false;
        }

        // Devices below API 15 (ICE_CREAM_SANDWICH_MR1) are rejected even when the SDK classes are
        // present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            Logger.infoTagged(TAG, "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }

        return true;
    }

    @Override
    public void onPrepare()
    {
        this.config.configure(3600, 2, 1);

    }

    private RewardedVideoAd rewardedVideoAd;
    private Handler handler;
    @Override
    public void onLoad()
    {
        // With no placement ids the load fails at once with AdErrors code 15, and no video is
        // created.
        if (this.config.getPlacementIds().length <= 0)
        {
            Logger.errorTagged(TAG, "Facebook reward Adapter onLoad() must have plamentId");
            onLoadFailed(AdErrors.create(15));
            return;
        }

        Logger.debugTagged(TAG, "facebook reward adapter on loading");

        String placementId = this.config.getPlacementIds()[0];
        rewardedVideoAd = new RewardedVideoAd(context, placementId);
        rewardedVideoAd.setAdListener(adListener);

        // In debug builds, a second placement-id entry is not used as a placement; it is
        // registered as a Facebook test device id.
        if (Logger.checkDebugBuild() && config.getPlacementIds().length > 1)
        {
            AdSettings.addTestDevice(config.getPlacementIds()[1]);
        }

        try
        {
            // A load that throws, whether an Exception or an Error, is reported as failure code 9
            // with the stack trace in the message.
            rewardedVideoAd.loadAd();
        }
        catch (Exception | Error exception)
        {
            onLoadFailed(AdErrors.create(9, "Unexpected exception " + (exception == null ? "exception=null" : Log.getStackTraceString(exception))));
        }

        // The Handler is bound to the Looper of the thread calling onLoad; onAdLoaded posts to it
        // so the wrapper is built and handed over on that thread.
        handler = new Handler();
    }

    @Override
    public void onCancel()
    {
        Logger.debugTagged(TAG, "facebook reward adapter cancelled");
        if (rewardedVideoAd != null)
        {
            // Destroys a video that is still loading or unclaimed. After a successful load the
            // field is null, so the delivered ad is left alone.
            rewardedVideoAd.destroy();
        }
        super.onCancel();
    }

    private RewardedVideoAdListener adListener = new RewardedVideoAdListener()
    {

        @Override
        public void onError(final Ad ad, final AdError adError)
        {
            Logger.debugTagged(TAG, adError.getErrorMessage());
            // Only Facebook's error message goes into the failure; the AdError code is not passed
            // on.
            onLoadFailed(AdErrors.create("Facebook Rewarded Video", adError.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(final Ad ad)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (Logger.checkDebugBuild())
                    {
                        Logger.infoTagged(TAG, "onAdLoaded(), ad = " + ad);
                    }
                    if (ad != null && rewardedVideoAd != null)
                    {
                        Logger.infoTagged(TAG, "onAdLoaded(), Load Success, Facebook!");
                        // The wrapper's constructor takes over the video's listener, so this
                        // adapter's listener receives no more events for this video.
                        FacebookRewardAd fbRewardAd = new FacebookRewardAd(config, rewardedVideoAd);
                        List<AcbRewardAd> arrayList = new ArrayList<>();
                        arrayList.add(fbRewardAd);
                        // Clearing the field transfers ownership: onCancel will no longer destroy
                        // the video now held by the wrapper.
                        rewardedVideoAd = null;
                        addAds(arrayList);
                    }
                    else
                    {
                        Logger.infoTagged(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        // A success callback with no ad, or after the field was cleared, is
                        // reported as failure code 20.
                        onLoadFailed(AdErrors.create(20));
                    }
                }
            });

        }

        // Click, impression, completion and close are left empty here because FacebookRewardAd
        // takes over the listener once the load succeeds.
        @Override
        public void onAdClicked(final Ad ad)
        {

        }

        @Override
        public void onLoggingImpression(final Ad ad)
        {

        }

        @Override
        public void onRewardedVideoCompleted()
        {

        }

        @Override
        public void onRewardedVideoClosed()
        {

        }
    };

}
