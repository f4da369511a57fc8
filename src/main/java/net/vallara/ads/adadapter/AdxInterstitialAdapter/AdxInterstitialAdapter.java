/*
 * Interstitial adapter that reuses the Dfp interstitial parent and overrides only startup,
 * readiness and cache limits. initSDK defers to the Dfp parent. initializeSDK and isSdkReady go
 * through GoogleAdInitializer, so readiness here reflects that shared initializer and not the
 * parent's own check.
 */
package net.vallara.ads.adadapter.AdxInterstitialAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.DfpInterstitialAdapter.DfpInterstitialAdapter;
import net.vallara.ads.adadapter.google.GoogleAdInitializer;
import net.vallara.ads.base.AdNetworkConfig;

public class AdxInterstitialAdapter extends DfpInterstitialAdapter {

    public static boolean initSDK(Context context) {
        return DfpInterstitialAdapter.initSDK(context);
    }

    public static void initializeSDK(Application application, Runnable onComplete) {
        // Hands the inherited static handler to the shared Google initializer, which is
        // responsible for running onComplete; this method never runs it itself.
        GoogleAdInitializer.initialize(application, onComplete, handler);
    }
    public AdxInterstitialAdapter(Context context, AdNetworkConfig adConfig) {
        super(context, adConfig);
    }

    @Override
    public void setCacheConfig() {
        // Sets three numeric limits on the inherited config, all positive here, unlike the Adx
        // rewarded adapter.
        config.setCacheLimits(3600, 100, 5);
    }

    @Override
    protected boolean isSdkReady() {
        return GoogleAdInitializer.isReady();
    }
}
