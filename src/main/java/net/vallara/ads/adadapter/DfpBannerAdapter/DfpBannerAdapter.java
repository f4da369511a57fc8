package net.vallara.ads.adadapter.DfpBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.a.e;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e_2;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.ArrayList;
import java.util.List;

import net.vallara.PrivacyManager;
import net.vallara.ads.adadapter.DfpSdkManager;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.AdAdapterConfig;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdRequirementChecker;
import net.vallara.ads.base.tracking.AdRequestTracker;
import net.vallara.ads.common.utils.AdLogger;
import net.vallara.ads.common.utils.AdResult;
import net.vallara.ads.common.utils.ThreadManager;

/**
 * Either loads its own banner view or, once child adapters are set, forwards the load to the first
 * child.
 */
public class DfpBannerAdapter extends AcbExpressAdapter {
    private static final String TAG = "DfpBannerAdapter";
    private e adView;
    private String requestTrackingId;
    private List<AcbAdapter> adapters;

    public DfpBannerAdapter(Context context, AdAdapterConfig cfg) {
        super(context, cfg);
        DfpSdkManager.prepareAdapter(context, cfg, this);
    }

    private static boolean restrictedOnNewAndroid = false;

    /**
     * Requires API 14 or later. Then both SDK classes are touched to confirm they can be loaded. A
     * NoClassDefFoundError is logged and yields false.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AdLogger.logWarning("Failed to Create Ad, The Android version wasn't supported! DFPBanner support version is 14");
            return false;
        } else if (restrictedOnNewAndroid && DfpSdkManager.disabledOnNougat && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return false;
        } else {
            // Fails when the ads SDK classes are missing
            try {
                e.class.getName();
                d_2.class.getName();
                return true;
            } catch (NoClassDefFoundError e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable thr) {
                }
                return false;
            }
        }
    }

    public static void initializeSDK(Application app, Runnable runnable) {
        DfpSdkManager.initialize(app, runnable, ThreadManager.getInstance().getBackgroundHandler());
    }

    public void setAdapters(List<AcbAdapter> list) {
        this.adapters = list;
    }

    public void onAdResult(AdResult result) {
        this.notifyLoadFailed(result);
    }

    @Override
    protected boolean isSdkReady() {
        return DfpSdkManager.isInitialized();
    }

    @Override
    public void initConfigDefaults() {
        this.config.setDefaultLimits(3600, 100, 5);
    }

    public void onAdsLoaded(List<AcbAd> ads) {
        this.notifyAdsLoaded(ads);
    }

    @Override
    public void onLoad() {
        if (this.config.getPlacementIds().length <= 0) {
            AdLogger.logError(DfpBannerAdapter.class.getName(), this.getClass()
                    .getSimpleName() + " Adapter onLoad() must have plamentId");
            this.notifyLoadFailed(AdErrorFactory.createError(15));
        } else {
            // Only the first child adapter is loaded. It reports through this adapter's load
            // listener, so its results reach the same receiver.
            if (this.hasAdapters()) {
                if (this.adapters.size() > 0) {
                    AcbAdapter adapter = this.adapters.get(0);
                    adapter.setLoadListener(this.loadListener);
                    adapter.load();
                } else {
                    this.notifyLoadFailed(AdErrorFactory.createError(17));
                }
            } else {
                this.loadAdView();
            }

        }
    }

    @Override
    public void cancel() {
        // Child adapters are cancelled first, view teardown is posted to the main thread, and
        // super.cancel() runs last.
        for (int i = 0; this.adapters != null && i < this.adapters.size(); i++) {
            this.adapters.get(i).cancel();
        }
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.a();
                    adView.setAdListener(null);
                    adView = null;
                }
            }
        });
        super.cancel();
    }

    private void loadAdView() {
        // The requirement check runs only on the direct-view path, not before forwarding to child
        // adapters.
        if (!AdRequirementChecker.isSatisfied(this.context, this.config.getRequirements())) {
            this.notifyLoadFailed(AdErrorFactory.createError(14));
        } else {
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        adView = new e(context);
                        adView.setAdUnitId(config.getPlacementIds()[0]);
                        adView.setAdSizes(new e_2(config.getAdSize().getWidth(),
                                config.getAdSize().getHeight()));
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(final int error) {
                                super.onAdFailedToLoad(error);
                                AdRequestTracker.endRequest(requestTrackingId);
                                // The failure is posted to the main thread so every result of this
                                // adapter is delivered there.
                                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyLoadFailed(AdErrorFactory.createVendorError("Dfp Banner", error));
                                    }
                                });
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                AdRequestTracker.endRequest(requestTrackingId);
                                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null view here means cancel() cleared it first. In
                                        // that case the load is reported as failed with error 0,
                                        // not delivered.
                                        if (adView != null) {
                                            List acbAds = new ArrayList();
                                            acbAds.add(new DfpBannerAd(config, adView));
                                            // Clearing the field hands the view over to
                                            // DfpBannerAd, so a later cancel() leaves the
                                            // delivered banner alone.
                                            adView = null;
                                            notifyAdsLoaded(acbAds);
                                        } else
                                            notifyLoadFailed(AdErrorFactory.createError(0, "Already cancelled, PublisherAdView is null"));

                                    }
                                });
                            }
                        });
                        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                        // Without granted consent the "npa" extra set to "1" requests
                        // non-personalized ads.
                        if(!PrivacyManager.getInstance().isConsentGranted()) {
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }

                        if (!TextUtils.isEmpty(config.getContentUrl())) {
                            builder.setContentUrl(config.getContentUrl());
                        }
                        // In debug mode only, a non-empty second placement id is registered as a
                        // test device, along with the fixed one.
                        if (AdLogger.isDebugMode() && config.getPlacementIds().length > 1) {
                            String extra = config.getPlacementIds()[1];
                            if (!TextUtils.isEmpty(extra)) {
                                builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice(extra);
                            }
                        }
                        // The start is recorded and the tracking id stored right before the
                        // request, so both listener callbacks have an id to end.
                        onRequestStarted();
                        requestTrackingId = AdRequestTracker.startRequest("adapter_request_async", "vendor", "DFPBANNER");
                        adView.a(builder.build());
                    } catch (Throwable e) {
                        // Any exception while building or starting the request becomes error 9
                        // carrying the exception text.
                        notifyLoadFailed(AdErrorFactory.createError(9, e.toString()));
                    }
                }
            });
        }
    }

    public boolean hasAdapters() {
        return this.adapters != null && !this.adapters.isEmpty();
    }
}
