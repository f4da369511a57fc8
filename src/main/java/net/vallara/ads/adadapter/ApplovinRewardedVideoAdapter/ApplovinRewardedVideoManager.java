/*
 * Process-wide singleton that connects AppLovin rewarded videos to the NetworkManager base. Each
 * placement id maps to one d_2 object, created on first use by getAd and kept in rewardedAds.
 * loadAd reports success at once when that object's a() is true, and otherwise requests an ad with
 * a listener that reports success or a named failure. When a() is true, showAd calls the same
 * object with listeners that report reward, visibility and clicks for the captured placement id.
 * Unlike the interstitial manager, the received ad object is not stored.
 */
package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import android.app.Application;
import android.os.Handler;

import com.applovin.adview.d_2;
import com.applovin.d.c_2;
import com.applovin.d.n;
import com.applovin.d.o;

import java.util.HashMap;
import java.util.Map;

import net.vallara.AppCore;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.NetworkManager;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;

public class ApplovinRewardedVideoManager extends NetworkManager {
    private static volatile ApplovinRewardedVideoManager instance = null;
    /**
     * Filled only by getAd and never cleared, so later loads and shows of a placement reuse the
     * same object.
     */
    private Map<String,d_2> rewardedAds = new HashMap<>();
    protected ApplovinRewardedVideoManager() {
    }

    public static ApplovinRewardedVideoManager getInstance() {
        if (instance == null) {
            synchronized (ApplovinRewardedVideoManager.class) {
                if (instance == null) {
                    instance = new ApplovinRewardedVideoManager();
                }
            }
        }
        return instance;
    }

    private static final String tag = "AcbApplovinRewardedVideoManager";

    @Override
    protected void initialize(Application application, Handler handler, final Runnable onComplete) {
        o.b(application.getApplicationContext());
        // As in the interstitial manager, the AppCore config is set before onInitialized reports
        // completion.
        setConfig(AppCore.getInstance().getConfig());
        onInitialized(handler, onComplete);
    }

    @Override
    protected void showAd(final String placementId, final NetworkAd networkAd) {
        // Does nothing when a() is false for the placement's object, so a show before a successful
        // load raises no callback.
        if (getAd(placementId).a()) {
            boolean muted = ((Ad)networkAd).isMuted();
            // The mute flag is inverted before being passed on, as in the interstitial manager: a
            // muted ad passes false.
            o.c(AppContext.getContext()).c().c(!muted);
            // Every listener captures placementId, so events are routed by the placement being
            // shown, not by a value read from the ad.
            getAd(placementId).a(AppContext.getContext(), null, new com.applovin.d.j() {
                @Override
                public void a(com.applovin.d.a_2 appLovinAd, double percentViewed, boolean fullyWatched) {
                    Logger.verbose(tag, "videoPlaybackEnded, percent = " + percentViewed);
                    // A reward is granted only when fullyWatched is true; percentViewed is only
                    // logged, so 99.0 with fullyWatched false grants nothing.
                    if (fullyWatched) {
                        onAdRewarded(placementId);
                    }
                }

                @Override
                public void c(com.applovin.d.a_2 appLovinAd) {
                    Logger.verbose(tag, "videoPlaybackBegan");
                }
            }, new c_2() {
                @Override
                public void a_(com.applovin.d.a_2 appLovinAd) {
                    Logger.verbose(tag, "adHidden");
                    onAdDismissed(placementId);
                }

                @Override
                public void b(com.applovin.d.a_2 appLovinAd) {
                    Logger.verbose(tag, "adDisplayed");
                    onAdDisplayed(placementId);
                }
            }, new com.applovin.d.b_2() {
                @Override
                public void a(com.applovin.d.a_2 appLovinAd) {
                    Logger.verbose(tag, "adClicked");
                    onAdClicked(placementId);
                }
            });
        }
    }

    @Override
    protected void releaseAd(String placementId, NetworkAd ad) {

    }

    @Override
    protected void cancelLoad(String placementId, AdLoadListener listener) {

    }

    @Override
    protected void loadAd(final String placementId, AdLoadListener listener) {
        // When a() is already true, success is signalled without a new request to the SDK.
        if (getAd(placementId).a()) {
            onAdLoaded(placementId);
        } else {
            getAd(placementId).a(new com.applovin.d.d_2() {
                @Override
                public void a(final int errorCode) {
                    // Starts as UNSPECIFIED_ERROR, so -1 and any unlisted code end up with the
                    // same name.
                    String errorName = "UNSPECIFIED_ERROR";
                    switch (errorCode) {
                        case -1:
                            errorName = "UNSPECIFIED_ERROR";
                            break;
                        case 204:
                            errorName = "NO_FILL";
                            break;

                        case -6:
                            errorName = "UNABLE_TO_RENDER_AD";
                            break;

                        case -7:
                            errorName = "INVALID_ZONE";
                            break;

                        case -8:
                            errorName = "INVALID_AD_TOKEN";
                            break;

                        case -22:
                            errorName = "SDK_DISABLED";
                            break;

                        case -102:
                            errorName = "FETCH_AD_TIMEOUT";
                            break;

                        case -103:
                            errorName = "NO_NETWORK";
                            break;

                        case -200:
                            errorName = "UNABLE_TO_PRECACHE_RESOURCES";
                            break;

                        case -201:
                            errorName = "UNABLE_TO_PRECACHE_IMAGE_RESOURCES";
                            break;

                        case -202:
                            errorName = "UNABLE_TO_PRECACHE_VIDEO_RESOURCES";
                            break;

                        case -300:
                            errorName = "INCENTIVIZED_NO_AD_PRELOADED";
                            break;

                        case -400:
                            errorName = "INCENTIVIZED_UNKNOWN_SERVER_ERROR";
                            break;

                        case -500:
                            errorName = "INCENTIVIZED_SERVER_TIMEOUT";
                            break;

                        case -600:
                            errorName = "INCENTIVIZED_USER_CLOSED_VIDEO";
                            break;

                        case -700:
                            errorName = "UNABLE_TO_PREPARE_NATIVE_AD";
                            break;

                        case -702:
                            errorName = "NATIVE_AD_IMPRESSION_ALREADY_TRACKED";
                            break;

                        case -800:
                            errorName = "INVALID_RESPONSE";
                            break;

                        case -900:
                            errorName = "INVALID_URL";
                            break;

                        case -5001:
                            errorName = "MEDIATION_ADAPTER_LOAD_FAILED";
                            break;

                        case -5002:
                            errorName = "MEDIATION_ADAPTER_LOAD_FAILED_ON_RENDER";
                            break;

                        case -5003:
                            errorName = "MEDIATION_ADAPTER_RENDER_NOT_READY_AD";
                            break;

                        case -5101:
                            errorName = "MEDIATION_ADAPTER_TIMEOUT";
                            break;

                        case -5102:
                            errorName = "MEDIATION_ADAPTER_IMMEDIATE_TIMEOUT";
                            break;

                        case -5103:
                            errorName = "MEDIATION_ADAPTER_DISABLED";
                            break;

                        case -5104:
                            errorName = "MEDIATION_ADAPTER_READY_AD";
                            break;

                        default:
                            break;
                    }
                    // Example: -103 becomes NO_NETWORK and is reported as
                    // AdErrors.create("ApplovinRewardedVideo", "NO_NETWORK"); the code table
                    // matches the interstitial manager's, and only the network label differs.
                    onLoadFailed(placementId, AdErrors.create("ApplovinRewardedVideo", errorName));
                }

                @Override
                public void a(com.applovin.d.a_2 appLovinAd) {
                    // The appLovinAd argument is not kept; showAd later works from the
                    // per-placement object in rewardedAds.
                    Logger.debugTagged(tag, "AppLovin Rewarded Video Ad received");
                    onAdLoaded(placementId);
                }
            });
        }
    }

    private d_2 getAd(final String placementId) {
        // Creates and caches one object per placement id on first use, so loadAd and showAd for
        // the same placement act on the same instance.
        d_2 ad = rewardedAds.get(placementId);
        if (ad == null) {
            ad = d_2.a(placementId, o.c(AppContext.getContext()));
            rewardedAds.put(placementId, ad);
        }
        return ad;
    }
    public void setGdprConsentGranted(boolean consent) {
        // Makes the same consent call as the interstitial manager; the adapter's static
        // updateGdprConsentGranted forwards here.
        n.a(consent, AppContext.getContext());
    }
}
