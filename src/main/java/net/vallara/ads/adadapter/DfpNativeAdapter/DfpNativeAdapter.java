/*
 * Loads Google native ads for this ad framework and reports the outcome through the base adapter's
 * notify methods. onLoad checks the placement ids and requirements, then builds an AdLoader that
 * registers an app-install listener, a content listener or both, according to the configured
 * categories, and sends a publisher request. A successful callback wraps the ad in a DfpNativeAd,
 * stores it in nativeAd and passes a one-item list to notifyAdLoaded. requestId links the tracker
 * event started in onLoad to the callbacks that end it. DfpAdListener forwards failures,
 * impressions and clicks to the adapter and its current nativeAd.
 */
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
import net.vallara.ads.adadapter.google.GoogleAdInitializer;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.AdRequirementChecker;
import net.vallara.ads.base.tracking.AdRequestTracker;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.MapValueReader;

/**
 * Dfp Native Adapter
 */
public class DfpNativeAdapter extends AdAdapter {

	/**
	 * Rebuilt on each onLoad call, replacing any earlier loader.
	 */
	private AdLoader adLoader;
	private boolean videoStartMuted;
	/**
	 * Assigned only by the load callbacks and read by DfpAdListener for impression and click
	 * reports.
	 */
	public DfpNativeAd nativeAd;
    /**
     * Set just before loadAd, so callbacks can end the same tracker event.
     */
    public String requestId;

    public DfpNativeAdapter(Context context, AdNetworkConfig config) {
        super(context, config);

        // Reads the videoStartMuted entry from the config params, passing true as the fallback
        // argument; the value is applied to every later request's video options.
        videoStartMuted = MapValueReader.getBoolean(config.getParams(), true, new String[]{"videoStartMuted"});
    }

    /**
     * Checks only that the Google ads classes can be linked: touching AdLoader throws an Error,
     * such as NoClassDefFoundError, when the SDK is absent, and that Error becomes a false return.
     */
    public static boolean initSDK(Context appContext) {

        try {
            // Fails with an Error when the Google ads SDK is missing
            AdLoader.class.getSimpleName();
        }
        catch (Error error) {
            try {
                // The inner catch swallows any failure of the crash reporter itself, so the method
                // still returns false instead of throwing.
                CrashlyticsCore.getInstance().logException(error);
            }
            catch (Throwable throwable) {
            }

            return false;
        }

        return true;
	}

    public static void initializeSDK(Application appContext, Runnable inRunnable) {
        // Passes the app context, callback and the handler to GoogleAdInitializer; isSdkReady
        // reports the same initializer's state.
        GoogleAdInitializer.initialize(appContext, inRunnable, handler);
    }

	@Override
	protected boolean isSdkReady() {
		return GoogleAdInitializer.isReady();
	}

	@Override
	public void setCacheConfig() {
		this.config.setCacheLimits(3600, 100, 5);
	}

	/**
	 * Request a new ad.
	 */
	@Override
	public void onLoad() {
        try {

            // An empty placement array fails with code 15 before any SDK object is built; index 0
            // is the ad unit and index 1 is an optional test device id.
            if (this.config.getPlacementIds().length <= 0) {
                Logger.errorTagged("DfpNativeAdapter", "onLoad must have plamentId");
                notifyAdLoadFailed(AdErrors.create(15));
                return;
            }
            // Unmet requirements fail with code 14.
            if (!AdRequirementChecker.isSatisfied(context, this.config.getRequirements())) {
                notifyAdLoadFailed(AdErrors.create(14));
                return;
            }

            NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder()
                    .b(false)
                    .a(2);
            adOptionsBuilder.b(1);
            // The video options carry the muted flag read in the constructor.
            adOptionsBuilder.setVideoOptions(new VideoOptions.Builder()
                    .setStartMuted(videoStartMuted)
                    .build());
            NativeAdOptions adChoicesParams = adOptionsBuilder.build();

            try {
                AdLoader.Builder builder = new AdLoader.Builder(context, this.config.getPlacementIds()[0]);
                // Category 1 registers the app-install listener and category 2 the content
                // listener; with both, whichever format the server returns is delivered.
                if (this.config.hasCategory(1)) {
                    Logger.debug("Dfp load categogy : app");

                    builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                            Logger.infoTagged("DfpNativeAdapter", "onAppInstallAdLoaded()");
                            // A null ad from the SDK is reported as code 20.
                            if (nativeAppInstallAd == null) {
                                DfpNativeAdapter.this.notifyAdLoadFailed(AdErrors.create(20));
                                return;
                            }
                            AdRequestTracker.endEvent(requestId);
                            // DfpNativeAd takes the content ad in its second slot and the
                            // app-install ad in its third; the unused slot is null.
                            DfpNativeAdapter.this.nativeAd = new DfpNativeAd(DfpNativeAdapter.this.config, null, nativeAppInstallAd);
                            ArrayList nativeAds = new ArrayList<>();
                            nativeAds.add(nativeAd);
                            DfpNativeAdapter.this.notifyAdLoaded(nativeAds);
                        }
                    });
                }
                if (this.config.hasCategory(2)) {
                    Logger.debug("Dfp load categogy : link");

                    builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            Logger.infoTagged("DfpNativeAdapter", "onContentAdLoaded()");
                            if (nativeContentAd == null) {
                                DfpNativeAdapter.this.notifyAdLoadFailed(AdErrors.create(20));
                                return;
                            }
                            AdRequestTracker.endEvent(requestId);
                            DfpNativeAdapter.this.nativeAd = new DfpNativeAd(DfpNativeAdapter.this.config, nativeContentAd, null);
                            ArrayList nativeAds = new ArrayList<>();
                            nativeAds.add(nativeAd);
                            DfpNativeAdapter.this.notifyAdLoaded(nativeAds);
                        }
                    });
                }
                // The listener gets the adapter through a weak reference.
                adLoader = builder.withAdListener(new DfpAdListener(this))
                        .withNativeAdOptions(adChoicesParams)
                        .build();
            } catch (NullPointerException e) {
                // A NullPointerException while building the loader is reported as code 9 with its
                // full stack trace; any other Throwable falls to the outer catch.
                notifyAdLoadFailed(AdErrors.create(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                return;
            }

            PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
            // When personalized ads are not allowed, an extras bundle with npa set to "1" is
            // attached under AdMobAdapter.
            if (!ConsentManager.getInstance().isPersonalizedAdsAllowed()) {
                Bundle npaBundle = new Bundle();
                npaBundle.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, npaBundle);
            }
            // Non-empty request info is sent as the content URL.
            if (!TextUtils.isEmpty(config.getRequestInfo()))
                adRequestBuilder.setContentUrl(this.config.getRequestInfo());
            // With logging on, the second placement id becomes the test device when present and
            // non-empty; otherwise the built-in id is used.
            if (Logger.isEnabled())
                adRequestBuilder.addTestDevice(this.config.getPlacementIds().length > 1 && !TextUtils.isEmpty(this.config.getPlacementIds()[1]) ? this.config.getPlacementIds()[1] : "B3EEABB8EE11C2BE770B684D95219ECB");

            // Timing and the tracker event start right before loadAd, and requestId must be set
            // before any callback can read it.
            markLoadStart();
            requestId = AdRequestTracker.startEvent("adapter_request_async", "vendor", "DFPNATIVE");
            adLoader.loadAd(adRequestBuilder.build());
        }
        catch (Throwable e) {
            // Any other Throwable becomes code 9 carrying only its toString text.
            notifyAdLoadFailed(AdErrors.create(9, e.toString()));
        }
	}

	/**
	 * Holds the adapter weakly so the loader does not keep it alive; each callback checks the
	 * reference before use.
	 */
	private static class DfpAdListener extends AdListener {

		private WeakReference<DfpNativeAdapter> adapterRef;

		private DfpAdListener(DfpNativeAdapter adapter) {
			this.adapterRef = new WeakReference<>(adapter);
		}

		@Override
		public void onAdClosed() {
			Logger.infoTagged("DfpNativeAdapter", "onAdClosed()");
		}

		@Override
		public void onAdFailedToLoad(int error_code) {
            // Ends the fixed "adapter_request" event, then, while the adapter is alive, its own
            // requestId event before the error code is mapped under the "Dfp Native" label.
            AdRequestTracker.endEvent("adapter_request");
			Logger.infoTagged("DfpNativeAdapter", "onAdFailedToLoad(), Dfp Native Ad Request Failed! error code = " + error_code);
			if (this.adapterRef.get() != null) {
                AdRequestTracker.endEvent(adapterRef.get().requestId);
				this.adapterRef.get().notifyAdLoadFailed(AdErrors.fromNetworkError("Dfp Native", error_code));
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
			// Leaving the app is reported as a click on the current native ad.
			Logger.infoTagged("DfpNativeAdapter", "onAdLeftApplication(), The Ad Is Clicked.");
			if (this.adapterRef.get() != null) {
				this.adapterRef.get().nativeAd.notifyClicked();
			}

		}

		@Override
		public void onAdOpened() {
			Logger.infoTagged("DfpNativeAdapter", "onAdOpened()");
		}

	}
}
