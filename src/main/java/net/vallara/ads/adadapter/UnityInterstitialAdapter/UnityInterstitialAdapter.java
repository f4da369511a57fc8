/*
 * Adapts Unity Ads interstitials to the shared ad adapter base. Static setup first checks that the
 * Unity SDK classes load and that the platform is recent enough, then starts the shared
 * AdAdapterManager. Each instance loads through that manager on its first placement ID and
 * registers itself as the listener. Release unregisters it under the same ID. createSession builds
 * one UnityInterstitialSession per config.
 */
package net.vallara.ads.adadapter.UnityInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.unity3d.ads.UnityAds;

import net.vallara.ads.adadapter.common.AdAdapterManager;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdAdapterConfig;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdSessionFactory;
import net.vallara.ads.common.utils.AdLogger;
import net.vallara.ads.common.utils.ThreadManager;

public class UnityInterstitialAdapter extends AcbInterstitialAdapter implements AdSessionFactory.RewardedVideoListener {
    /**
     * Runs initSDK first; if that fails, the manager is never started and supportedCallback is
     * never handed on. new Handler() binds to the calling thread's Looper, so this must be called
     * from a thread that has one.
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
                // Any failure while reporting is swallowed, so the check still returns false
                // instead of crashing.
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable eInner) {
            }

            return false;
        }

        // Even when the SDK classes load, platforms older than Gingerbread are refused here.
        int currentVersion = android.os.Build.VERSION.SDK_INT;
        if (currentVersion < android.os.Build.VERSION_CODES.GINGERBREAD) {
            AdLogger.warn("UnityInterstitialAdapter", "Failed to init Unity Interstitial Sdk, Android must be GINGERBREAD or later.");
            return false;
        }

        return true;
    }


    @Override
    protected boolean isSdkInitialized() {
        // The answer comes from the shared manager, so every instance sees the same initialization
        // state.
        return AdAdapterManager.getInstance(context).isInitialized();
    }

    @Override
    public void initDefaultConfig() {
        adapterConfig.setDefaultLimits(3600, 6, 180);
    }

    @Override
    public void onLoad() {
        // Only the first placement ID is used. An empty array fails the load at once with error 15
        // and never reaches the manager.
        if (adapterConfig.getPlacementIds().length <= 0) {
            AdLogger.error("UnityInterstitialAdapter", "Unity Interstitial ads need placementName!");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }
        AdAdapterManager.getInstance(context).loadAd(adapterConfig.getPlacementIds()[0], this);
    }

    @Override
    public void release() {
        super.release();

        // Guarded like onLoad so an empty array does not throw; it removes the listener registered
        // under the same first ID.
        if (adapterConfig.getPlacementIds().length > 0) {
            AdAdapterManager.getInstance().removeListener(adapterConfig.getPlacementIds()[0], this);
        }
    }

    @Override
    public AdSessionFactory.RewardedVideoSession createSession(AdAdapterConfig adAdapterConfig) {
        return new UnityInterstitialSession(adAdapterConfig);
    }

    public UnityInterstitialAdapter(Context context, AdAdapterConfig adAdapterConfig) {
        super(context, adAdapterConfig);
    }

    @Override
    protected int getLoadTimeoutMillis() {
        // 60 * 1000 gives 60000 ms, so a load that takes longer than one minute is cut off by the
        // base class.
        return 60 * 1000;
    }
}
