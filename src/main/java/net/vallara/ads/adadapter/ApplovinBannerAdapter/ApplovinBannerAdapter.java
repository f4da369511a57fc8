package net.vallara.ads.adadapter.ApplovinBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.AdapterSdkManager;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.AdAdapterConfig;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdRequirementChecker;
import net.vallara.ads.base.tracking.AdRequestTracker;
import net.vallara.ads.common.utils.AdLogger;
import net.vallara.ads.common.utils.ThreadManager;

/**
 * Banner adapter that builds one AppLovinAdView per load and hands it to the loaded ad on success.
 */
public class ApplovinBannerAdapter extends AcbExpressAdapter {

    private static String TAG = "ApplovinBannerAdapter";
    private AppLovinAdView adView;
    private String requestId;

    public ApplovinBannerAdapter(Context context, AdAdapterConfig adConfig) {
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
            notifyLoadFailed(AdErrorFactory.createError(15));
            return;
        }
        if (!AdRequirementChecker.isSatisfied(context, config.getRequirements())) {
            notifyLoadFailed(AdErrorFactory.createError(14));
            return;
        }

        // A no-argument Handler binds to the looper of the thread calling onLoad. The view is
        // created on the main thread, then set up and loaded back on this thread.
        final Handler handler = new Handler();
        ThreadManager.getInstance().getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // A height of exactly 50 selects BANNER. Any other configured height falls back to
                // MREC.
                AppLovinAdSize applovinAdSize = config.getAdSize().getHeight() == 50 ? AppLovinAdSize.BANNER : AppLovinAdSize.MREC;
                // 创建 AppLovin ad view
                adView = new AppLovinAdView(applovinAdSize, config.getPlacementIds()[0], context);

                handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        try {
                            // The listener is attached before loadNextAd so no result callback can
                            // arrive unheard.
                            ApplovinBannerAdapter.this.attachLoadListener();
                            ApplovinBannerAdapter.this.adView.setLayoutParams(
                                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            AppLovinSdkUtils.dpToPx(context, applovinAdSize.getHeight())));
                            ApplovinBannerAdapter.this.onRequestStarted();
                            requestId = AdRequestTracker.startRequest("adapter_request_async", "vendor", "APPLOVINBANNER");
                            ApplovinBannerAdapter.this.adView.loadNextAd();
                        } catch (Throwable tr) {
                            // Any failure during setup or loading becomes error 9 with the stack
                            // trace instead of propagating.
                            ApplovinBannerAdapter.this.notifyLoadFailed(AdErrorFactory.createError(9, "Unexpected exception " + (tr == null ? "exception=null" : Log.getStackTraceString(tr))));
                        }
                    }
                });
            }
        });
    }

    private void attachLoadListener() {
        this.adView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                // The request is ended on the SDK callback thread. Only building and delivering
                // the ad is posted to the main thread.
                AdRequestTracker.endRequest(requestId);
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AdLogger.logDebug(TAG, "Banner loaded" + Looper.myLooper().getThread().getName());
                        List<AcbAd> adsList = new ArrayList<AcbAd>();
                        adsList.add(new ApplovinBannerAd(config, ApplovinBannerAdapter.this.adView));
                        // Detaching the listener and clearing the field leaves the view owned only
                        // by ApplovinBannerAd, so a later cancel() will not destroy a delivered
                        // banner.
                        ApplovinBannerAdapter.this.adView.setAdLoadListener(null);
                        ApplovinBannerAdapter.this.adView = null; // release 掉 adview
                        notifyAdsLoaded(adsList);
                    }
                });
            }

            @Override
            public void failedToReceiveAd(int code) {
                AdRequestTracker.endRequest(requestId);
                AdLogger.logDebug(TAG,
                        "Banner failed to load with error code " + code);
                notifyLoadFailed(AdErrorFactory.createVendorError("Applovin banner", AdapterSdkManager.convertErrorCode(code)));
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // After a successful load adView is null, so only a view still loading is torn
                // down.
                if(adView != null) {
                    adView.setAdLoadListener(null);
                    adView.destroy();
                }
            }
        });
    }
}
