/*
 * Rewarded-video adapter for Google's publisher network that reuses the AdMob rewarded-video
 * adapter for loading, SDK checks and readiness. Only the cache configuration is its own.
 */
package net.vallara.ads.adadapter.DfpRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAdapter;
import net.vallara.ads.base.AdNetworkConfig;

public class DfpRewardedVideoAdapter extends AdmobRewardedVideoAdapter {
    public DfpRewardedVideoAdapter(Context context, AdNetworkConfig adNetworkConfig) {
        super(context, adNetworkConfig);
    }

    public static boolean initSDK(Context context) {
        return AdmobRewardedVideoAdapter.initSDK(context);
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        AdmobRewardedVideoAdapter.initializeSDK(application, runnable);
    }

    @Override
    protected boolean isSdkReady() {
        return super.isSdkReady();
    }

    @Override
    public void setCacheConfig() {
        // The first limit is 30 * 60 = 1800; the other two are passed as -1.
        config.setCacheLimits(30 * 60, -1, -1);
    }
}
