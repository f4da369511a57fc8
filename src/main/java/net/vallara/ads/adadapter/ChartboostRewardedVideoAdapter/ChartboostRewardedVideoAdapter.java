package net.vallara.ads.adadapter.ChartboostRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdAdapterConfig;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.RewardedVideo;
import net.vallara.ads.common.utils.AdLogger;
import net.vallara.ads.common.utils.ThreadManager;

public class ChartboostRewardedVideoAdapter extends AcbAdapter implements RewardedVideo.RewardedVideoListener {
    private static final String TAG = "ChartboostRewardedVideoAdapter";

    public ChartboostRewardedVideoAdapter(Context context, AdAdapterConfig config) {
        super(context, config);
    }

    /**
     * Touching a Chartboost class forces it to load. A missing class raises an Error, which is
     * sent to Crashlytics if possible and yields false.
     */
    public static boolean initSDK(Context context) {
        // Fails when the Chartboost SDK classes are missing
        try {
            com.chartboost.sdk.a_2.class.getSimpleName();
        } catch (Error e) {
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return true;
        }
        AdLogger.logInfo(TAG, "Failed to init Chartboost Rewarded Video Sdk, Android must be GINGERBREAD or later.");
        return false;
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        // When the SDK is unusable the callback is still posted on the caller's looper, so whoever
        // waits on initialization is not left hanging.
        if (initSDK(application)) {
            ChartboostManager.getInstance().initialize(application, ThreadManager.getInstance().getMainHandler(), new Handler(), runnable);
        } else if (runnable != null) {
            new Handler().post(runnable);
        }
    }

    @Override
    protected boolean isSdkReady() {
        return ChartboostManager.getInstance().isInitialized();
    }

    @Override
    public void initConfigDefaults() {
        this.config.setDefaultLimits(86400, 20, 1440);
    }

    @Override
    public void onLoad() {
        if (this.config.getPlacementIds().length <= 0) {
            AdLogger.logDebug(TAG, "Chartboost Rewarded Video ads need placementName!");
            notifyLoadFailed(AdErrorFactory.createError(15));
            return;
        }
        // Loading is delegated to the shared ChartboostManager, keyed by the first placement id,
        // with this adapter as the result listener.
        ChartboostManager.getInstance().loadAd(this.config.getPlacementIds()[0], this);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Uses placement id [0], so an empty placement array throws here.
        ChartboostManager.getInstance().cancelLoad(this.config.getPlacementIds()[0], this);
    }

    @Override
    public RewardedVideo.RewardedVideoSession createSession(AdAdapterConfig config) {
        return new ChartboostRewardedVideoSession(config);
    }
}
