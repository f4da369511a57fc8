/*
 * Rewarded video adapter that leaves the availability check, SDK startup and readiness entirely to
 * the Dfp rewarded video parent. It differs from that parent only in the cache limits it sets.
 */
package net.vallara.ads.adadapter.AdxRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.DfpRewardedVideoAdapter.DfpRewardedVideoAdapter;
import net.vallara.ads.base.AdNetworkConfig;

public class AdxRewardedVideoAdapter extends DfpRewardedVideoAdapter {

    public static boolean initSDK(Context context) {
        return DfpRewardedVideoAdapter.initSDK(context);
    }

    public static void initializeSDK(Application application, Runnable onComplete) {
        DfpRewardedVideoAdapter.initializeSDK(application, onComplete);
    }

    public AdxRewardedVideoAdapter(Context context, AdNetworkConfig adConfig) {
        super(context, adConfig);
    }

    @Override
    protected boolean isSdkReady() {
        // Forwards straight to the parent, so readiness matches the Dfp rewarded adapter exactly.
        return super.isSdkReady();
    }
    @Override
    public void setCacheConfig() {
        // Passes 1800 with -1 for the other two limits, where the Adx interstitial passes three
        // positive values.
        config.setCacheLimits(1800, -1, -1);
    }
}
