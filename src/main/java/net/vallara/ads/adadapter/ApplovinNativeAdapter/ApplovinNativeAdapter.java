package net.vallara.ads.adadapter.ApplovinNativeAdapter;

import android.app.Application;
import android.content.Context;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.AdapterSdkManager;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdAdapterConfig;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdRequirementChecker;
import net.vallara.ads.base.tracking.AdRequestTracker;
import net.vallara.ads.common.utils.AdLogger;
import net.vallara.ads.common.utils.ThreadManager;

/**
 * Native adapter that asks for config.getLoadCount() ads from the first placement id.
 */
public class ApplovinNativeAdapter extends AcbAdapter {
    public String requestId;

    public ApplovinNativeAdapter(Context context, AdAdapterConfig adConfig) {
        super(context, adConfig);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

    public static void initializeSDK(Application app, Runnable runnable) {
        AdapterSdkManager.initialize(app, runnable, ThreadManager.getInstance().getBackgroundHandler());
    }

    @Override
    protected boolean isSdkReady() {
        return AdapterSdkManager.isInitialized();
    }

    @Override
    public void initConfigDefaults() {
        config.setDefaultLimits(3600, 4, 1);
    }

    @Override
    public void onLoad() {
        if (config.getPlacementIds().length <= 0) {
            AdLogger.logError("AppLovinAdapter_TAG", "onLoad must have plamentId");
            notifyLoadFailed(AdErrorFactory.createError(15));
            return;
        }
        if (!AdRequirementChecker.isSatisfied(context, config.getRequirements())) {
            notifyLoadFailed(AdErrorFactory.createError(14));
            return;
        }

        // The request is marked started and a tracking id is stored before the SDK call, so either
        // callback can end it.
        onRequestStarted();

        requestId = AdRequestTracker.startRequest("adapter_request_async", "vendor", "APPLOVINNATIVE");
        AppLovinSdk.getInstance(context).getNativeAdService().loadNativeAds(config.getLoadCount(), config.getPlacementIds()[0], new NativeAdLoadListener(this));
    }

    /**
     * Static with a weak reference so the pending SDK request does not keep the adapter alive. If
     * the adapter was collected, both callbacks do nothing.
     */
    private static class NativeAdLoadListener implements AppLovinNativeAdLoadListener {

        private WeakReference<ApplovinNativeAdapter> adapterRef;

        private NativeAdLoadListener(ApplovinNativeAdapter adapter) {
            adapterRef = new WeakReference<ApplovinNativeAdapter>(adapter);
        }

        @Override
        public void onNativeAdsFailedToLoad(int errorCode) {
            ApplovinNativeAdapter adapter = adapterRef.get();
            if (adapter != null) {
                AdRequestTracker.endRequest(adapter.requestId);
                adapter.notifyLoadFailed(AdErrorFactory.createVendorError(adapter.config.getVendorName(), AdapterSdkManager.convertErrorCode(errorCode)));
            }
        }

        @Override
        public void onNativeAdsLoaded(List<AppLovinNativeAd> nativeAds) {
            ApplovinNativeAdapter adapter = adapterRef.get();
            if (adapter != null) {
                AdRequestTracker.endRequest(adapter.requestId);

                ArrayList<AcbAd> adsList = new ArrayList<>();
                // A null list and null entries are skipped. If nothing usable remains, error 20 is
                // reported instead of an empty success.
                if (nativeAds != null && !nativeAds.isEmpty()) {
                    for (AppLovinNativeAd nativeAd : nativeAds) {
                        if (nativeAd != null) {
                            adsList.add(new ApplovinNativeAd(adapter.context, adapter.config, nativeAd));
                        }
                    }
                }
                if (!adsList.isEmpty()) {
                    adapter.notifyAdsLoaded(adsList);
                } else {
                    adapter.notifyLoadFailed(AdErrorFactory.createError(20));
                }
            }
        }
    }
}
