package net.vallara.ads.adadapter.DfpNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.vallara.ConsentManager;
import net.vallara.ads.adadapter.DfpSdkManager;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdAdapterConfig;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdRequirementChecker;
import net.vallara.ads.base.tracking.AdRequestTracker;
import net.vallara.ads.common.utils.AdLogger;
import net.vallara.ads.common.utils.ConfigUtils;
import net.vallara.ads.common.utils.ThreadManager;

/**
 * Dfp Native Adapter
 */
public class DfpNativeAdapter extends AcbAdapter {

	private AdLoader adLoader;
	private boolean videoStartMuted;
	public DfpNativeAd nativeAd;
    public String requestId;

    public DfpNativeAdapter(Context context, AdAdapterConfig config) {
        super(context, config);

        videoStartMuted = ConfigUtils.getBoolean(config.getVendorConfig(), true, new String[]{"videoStartMuted"});
    }

    public static boolean initSDK(Context appContext) {

        try {
            // Fails with an Error when the Google ads SDK is missing
            Class<AdLoader> class_ = AdLoader.class;
            String name = class_.getSimpleName();
        }
        catch (Error error) {
            try {
                CrashlyticsCore.getInstance().logException(error);
            }
            catch (Throwable throwable) {
            }

            return false;
        }

        return true;
	}

    public static void initializeSDK(Application appContext, Runnable inRunnable) {
        DfpSdkManager.initialize(appContext, inRunnable, ThreadManager.getInstance().getHandler());
    }

	@Override
	protected boolean isSdkReady() {
		return DfpSdkManager.isInitialized();
	}

	@Override
	public void configure() {
		this.config.applyDefaults(3600, 100, 5);
	}

	/**
	 * Request a new ad.
	 */
	@Override
	public void load() {
        try {

            if (this.config.getPlacementIds().length <= 0) {
                AdLogger.error("DfpNativeAdapter", "onLoad must have plamentId");
                notifyLoadFailed(AdErrorFactory.create(15));
                return;
            }
            if (!AdRequirementChecker.isSatisfied(context, this.config.getRequirements())) {
                notifyLoadFailed(AdErrorFactory.create(14));
                return;
            }

            NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder()
                    .b(false)
                    .a(2);
            adOptionsBuilder.b(1);
            adOptionsBuilder.setVideoOptions(new VideoOptions.Builder()
                    .a(videoStartMuted)
                    .build());
            NativeAdOptions adChoicesParams = adOptionsBuilder.build();

            try {
                AdLoader.Builder builder = new AdLoader.Builder(context, this.config.getPlacementIds()[0]);
                if (this.config.hasCategory(1)) {
                    AdLogger.debug("Dfp load categogy : app");

                    builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                            AdLogger.info("DfpNativeAdapter", "onAppInstallAdLoaded()");
                            if (nativeAppInstallAd == null) {
                                DfpNativeAdapter.this.notifyLoadFailed(AdErrorFactory.create(20));
                                return;
                            }
                            AdRequestTracker.endEvent(requestId);
                            DfpNativeAdapter.this.nativeAd = new DfpNativeAd(DfpNativeAdapter.this.config, null, nativeAppInstallAd);
                            ArrayList nativeAds = new ArrayList<>();
                            nativeAds.add(nativeAd);
                            DfpNativeAdapter.this.notifyAdsLoaded(nativeAds);
                        }
                    });
                }
                if (this.config.hasCategory(2)) {
                    AdLogger.debug("Dfp load categogy : link");

                    builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            AdLogger.info("DfpNativeAdapter", "onContentAdLoaded()");
                            if (nativeContentAd == null) {
                                DfpNativeAdapter.this.notifyLoadFailed(AdErrorFactory.create(20));
                                return;
                            }
                            AdRequestTracker.endEvent(requestId);
                            DfpNativeAdapter.this.nativeAd = new DfpNativeAd(DfpNativeAdapter.this.config, nativeContentAd, null);
                            ArrayList nativeAds = new ArrayList<>();
                            nativeAds.add(nativeAd);
                            DfpNativeAdapter.this.notifyAdsLoaded(nativeAds);
                        }
                    });
                }
                adLoader = builder.withAdListener(new DfpAdListener(this))
                        .withNativeAdOptions(adChoicesParams)
                        .build();
            } catch (NullPointerException e) {
                notifyLoadFailed(AdErrorFactory.createWithMessage(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                return;
            }

            PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
            if (!ConsentManager.getInstance().isPersonalizedAdsAllowed()) {
                Bundle npaBundle = new Bundle();
                npaBundle.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, npaBundle);
            }
            if (!TextUtils.isEmpty(config.getContentUrl()))
                adRequestBuilder.b(this.config.getContentUrl());
            if (AdLogger.isDebugging())
                adRequestBuilder.a(this.config.getPlacementIds().length > 1 && !TextUtils.isEmpty(this.config.getPlacementIds()[1]) ? this.config.getPlacementIds()[1] : "B3EEABB8EE11C2BE770B684D95219ECB");

            markLoadStart();
            requestId = AdRequestTracker.startEvent("adapter_request_async", "vendor", "DFPNATIVE");
            adLoader.loadAd(adRequestBuilder.build());
        }
        catch (Throwable e) {
            notifyLoadFailed(AdErrorFactory.createWithMessage(9, e.toString()));
        }
	}

	private static class DfpAdListener extends AdListener {

		private WeakReference<DfpNativeAdapter> adapterRef;

		private DfpAdListener(DfpNativeAdapter adapter) {
			this.adapterRef = new WeakReference<>(adapter);
		}

		@Override
		public void onAdClosed() {
			AdLogger.info("DfpNativeAdapter", "onAdClosed()");
		}

		@Override
		public void onAdFailedToLoad(int error_code) {
            AdRequestTracker.endEvent("adapter_request");
			AdLogger.info("DfpNativeAdapter", "onAdFailedToLoad(), Dfp Native Ad Request Failed! error code = " + error_code);
			if (this.adapterRef.get() != null) {
                AdRequestTracker.endEvent(adapterRef.get().requestId);
				this.adapterRef.get().notifyLoadFailed(AdErrorFactory.fromVendorCode("Dfp Native", error_code));
			}
		}

		@Override
		public void onAdImpression() {
			if (this.adapterRef.get() != null) {
				this.adapterRef.get().nativeAd.notifyImpression();
			}
		}

		@Override
		public void onAdLeftApplication() {
			AdLogger.info("DfpNativeAdapter", "onAdLeftApplication(), The Ad Is Clicked.");
			if (this.adapterRef.get() != null) {
				this.adapterRef.get().nativeAd.notifyClicked();
			}

		}

		@Override
		public void onAdOpened() {
			AdLogger.info("DfpNativeAdapter", "onAdOpened()");
		}

	}
}
