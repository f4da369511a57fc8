/*
 * The ad framework's adapter for Mobile Ads rewarded video, serving as the AdLoader that
 * AdmobRewardManager loads for. The static initSDK and initializeSDK gate support and start the
 * shared manager. onLoad checks the placement ids and then asks the manager to load under its
 * single key. The manager reaches this adapter's config through getConfig when it builds the
 * request.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.SharedAdManager;
import net.vallara.ads.common.util.Logger;

public class AdmobRewardedVideoAdapter extends AdAdapter implements SharedAdManager.AdLoader {

    public AdmobRewardedVideoAdapter(Context context, AdNetworkConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        // Fails when the rewarded video classes are missing from the build
        try{
            RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        }catch (Error e){
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Logger.infoTagged("AdmobRewardAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }

        return true;
    }


    public static void initializeSDK(Application application, Runnable completeHandler) {
        // When the SDK is unsupported, completeHandler still runs if present, so callers waiting
        // for initialization are not left waiting.
        if (!initSDK(application)){
            if (completeHandler!= null){
                completeHandler.run();
            }
            return;
        }

        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one.
        AdmobRewardManager.getInstance().init(application, handler, new Handler(), completeHandler);
    }

    @Override
    public SharedAdManager.ManagedAd createAd(AdNetworkConfig config) {
        return new AdmobRewardedVideoAd(config);
    }

    @Override
    public void setCacheConfig() {
        config.setCacheLimits(1800, -1, -1);
    }


    @Override
    protected boolean isSdkReady() {
        // Readiness comes from the manager's initialized state rather than from
        // GoogleAdInitializer directly, as the interstitial adapter does.
        return AdmobRewardManager.getInstance().isInitialized();
    }

    @Override
    public void onLoad() {
        if (config.getPlacementIds().length <= 0) {
            Logger.error("Admob reward Adapter onLoad() must have plamentId");
            // With no placement id, the load fails with code 15 and the manager is never called.
            notifyAdLoadFailed(AdErrors.create(15));
            return;
        }

        AdmobRewardManager.getInstance().load(AdmobRewardManager.rewardAdKey, this);
    }

    protected AdNetworkConfig getConfig () {
        return config;
    }

    @Override
    public void cancel() {
        super.cancel();
        Logger.debugTagged("AdmobRewardAdapter", "Admob reward adapter cancelled");

        // The manager's cancelLoadAd override is empty, so the SDK request itself is not stopped
        // by this call.
        AdmobRewardManager.getInstance().cancelLoad(AdmobRewardManager.rewardAdKey, this);
    }


}
