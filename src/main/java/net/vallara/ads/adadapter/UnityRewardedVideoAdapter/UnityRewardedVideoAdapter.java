/*
 * Adapts Unity Ads rewarded video to the shared adapter base. The setup steps match the
 * interstitial adapter: initSDK checks that the Unity classes load and that the Android version is
 * high enough. After that, the shared AdAdapterManager starts with a worker handler and a handler
 * on the calling thread. Instances load on their first placement ID through that manager, listen
 * for the result themselves, and unregister on release. createSession builds one
 * UnityRewardedVideoSession per config.
 */
package net.vallara.ads.adadapter.UnityRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.unity3d.ads.UnityAds;

import net.vallara.ads.adadapter.common.AdAdapterManager;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdAdapterConfig;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdSessionFactory;
import net.vallara.ads.common.utils.AdLogger;
import net.vallara.ads.common.utils.ThreadManager;

public class UnityRewardedVideoAdapter extends AcbAdapter implements AdSessionFactory.RewardedVideoListener {

    /**
     * Calls the manager only when initSDK passes; otherwise supportedCallback is dropped. new
     * Handler() needs a Looper on the calling thread.
     */
    public static void initializeSDK(Application application, Runnable supportedCallback) {
        if(!initSDK(application)) return;
        AdAdapterManager.getInstance().initialize(application, ThreadManager.getInstance().getWorkerHandler(), new Handler(), supportedCallback);
    }


    public static boolean initSDK(Context context) {
        // Touching the class throws an Error when the Unity Ads SDK is missing.
        try {
            UnityAds.class.getSimpleName();
        } catch (Error e) {
            try {
                // Reporting errors are swallowed so that a missing SDK only yields false.
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable eInner) {
            }
            return false;
        }

        int currentVersion = android.os.Build.VERSION.SDK_INT;
        if (currentVersion < android.os.Build.VERSION_CODES.GINGERBREAD) {
            AdLogger.warn("UnityRewardedVideoAdapter", "Failed to init Unity Rewarded Video Sdk, Android must be GINGERBREAD or later.");
            return false;
        }
        return true;
    }


    @Override
    public void initDefaultConfig() {
        // These default limits differ from the interstitial adapter's; the base config decides how
        // each is applied.
        adapterConfig.setDefaultLimits(604800, 25, 24 * 60);
    }

    @Override
    protected boolean isSdkInitialized() {
        // Reads the shared manager's state, so all instances share it.
        return AdAdapterManager.getInstance().isInitialized();
    }

    @Override
    public void onLoad() {
        // With no placement IDs, the load fails right away with error 15; otherwise only index 0
        // is loaded.
        if (adapterConfig.getPlacementIds().length <= 0) {
            AdLogger.error("UnityRewardedVideoAdapter", "Unity Interstitial ads need placementName!");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }
        AdAdapterManager.getInstance(context).loadAd(adapterConfig.getPlacementIds()[0], this);
    }

    @Override
    public void release() {
        super.release();

        // Skipped when there are no IDs, matching onLoad, so the listener that is removed is the
        // one onLoad registered.
        if (adapterConfig.getPlacementIds().length > 0) {
            AdAdapterManager.getInstance().removeListener(adapterConfig.getPlacementIds()[0], this);
        }
    }

    @Override
    public AdSessionFactory.RewardedVideoSession createSession(AdAdapterConfig adAdapterConfig) {
        return new UnityRewardedVideoSession(adAdapterConfig);
    }

    public UnityRewardedVideoAdapter(Context context, AdAdapterConfig adAdapterConfig) {
        super(context, adAdapterConfig);
    }
}
