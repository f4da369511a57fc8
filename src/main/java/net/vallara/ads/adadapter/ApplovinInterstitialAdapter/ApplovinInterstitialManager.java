/*
 * Process-wide singleton that connects the AppLovin interstitial SDK calls to the NetworkManager
 * base. initialize creates adDialog and attaches click and visibility listeners that feed the base
 * callbacks. loadAd requests an ad through a per-placement listener, which stores the received ad
 * in loadedAds and reports success or a named failure. showAd hands that stored ad to adDialog,
 * and releaseAd drops it. Both maps are keyed by placement id, so each placement holds at most one
 * listener and one loaded ad.
 */
package net.vallara.ads.adadapter.ApplovinInterstitialAdapter;

import android.app.Application;
import android.os.Handler;

import com.applovin.adview.f;
import com.applovin.d.d_2;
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

public class ApplovinInterstitialManager extends NetworkManager {
    /**
     * volatile together with the double-checked lock in getInstance means one instance is created
     * and other threads see it fully built.
     */
    private static volatile ApplovinInterstitialManager instance = null;
    private f adDialog;
    /**
     * One load listener per placement id, created on first use by getListener and reused for every
     * later load of that placement.
     */
    private Map<String, d_2> loadListeners = new HashMap<>();
    /**
     * Latest ad received per placement id: written only by the listener's success callback, read
     * by showAd and removed by releaseAd.
     */
    private Map<String, com.applovin.d.a_2> loadedAds = new HashMap<>();

    protected ApplovinInterstitialManager() {
    }
    public static ApplovinInterstitialManager getInstance() {
        if (instance == null) {
            synchronized (ApplovinInterstitialManager.class) {
                if (instance == null) {
                    instance = new ApplovinInterstitialManager();
                }
            }
        }
        return instance;
    }

    private static final String tag = "AcbApplovinInterstitialManager";

    @Override
    protected void initialize(final Application application, Handler handler, final Runnable onComplete) {
        o.b(application.getApplicationContext());
        // AppCore's application-wide config is applied before onInitialized, so it is already set
        // when completion is reported.
        setConfig(AppCore.getInstance().getConfig());
        adDialog = com.applovin.adview.e.a(o.c(application.getApplicationContext()), application.getApplicationContext());
        // Click, dismiss and display events are all keyed by the ad's aj() value, not by a
        // captured placement id; the rewarded manager instead closes over placementId.
        adDialog.a(new com.applovin.d.b_2() {
            @Override
            public void a(com.applovin.d.a_2 appLovinAd) {
                onAdClicked(appLovinAd.aj());
            }
        });
        adDialog.a(new com.applovin.d.c_2() {
            @Override
            public void a_(com.applovin.d.a_2 appLovinAd) {
                Logger.info("AppLovinAd is Hidden");
                onAdDismissed(appLovinAd.aj());
            }

            @Override
            public void b(com.applovin.d.a_2 appLovinAd) {
                Logger.info("AppLovinAd is showed");
                onAdDisplayed(appLovinAd.aj());
            }
        });
        // Called last, so completion is reported only after adDialog and both listeners are in
        // place.
        onInitialized(handler, onComplete);

    }

    @Override
    protected void showAd(String placementId, NetworkAd ad) {
        // A placement with no stored ad is ignored: no display and no failure callback is raised
        // here.
        if (loadedAds.get(placementId) != null) {
            boolean muted = ((Ad)ad).isMuted();
            // The requesting Ad's mute flag is inverted before being passed on, so a muted ad
            // passes false; this is set before adDialog receives the ad.
            o.c(AppContext.getContext()).c().c(!muted);
            adDialog.a(loadedAds.get(placementId), placementId);
        }
    }

    @Override
    protected void releaseAd(String placementId, NetworkAd ad) {
        // Only the stored ad is dropped; the cached listener in loadListeners stays for the next
        // load.
        loadedAds.remove(placementId);
    }

    @Override
    protected void loadAd(String placementId, AdLoadListener listener) {
        // Uses the cached per-placement listener, not the listener argument; results reach callers
        // through onAdLoaded and onLoadFailed keyed by placementId.
        o.c(AppContext.getContext()).N().a(placementId, getListener(placementId));
        // 如果正常加载到广告，会触发callback的adReceived 如果失败，则触发failedtoreceive
    }

    @Override
    protected void cancelLoad(String placementId, AdLoadListener listener) {

    }

    public void setGdprConsentGranted(boolean consentGranted) {
        // Passes the consent flag with the application context; the adapter's static
        // updateGdprConsentGranted calls this.
        n.a(consentGranted, AppContext.getContext());
    }

    /**
     * Returns the listener cached for placementId, creating and caching it on first use; the
     * anonymous listener captures placementId so its callbacks report for that placement.
     */
    private d_2 getListener(final String placementId) {
        d_2 loadListener = loadListeners.get(placementId);
        if (loadListener == null) {
            loadListener = new d_2() {
                @Override
                public void a(final int errorCode) {
                    // Starts as UNSPECIFIED_ERROR, so -1 and any code not listed, which falls to
                    // the default branch, end up with the same name.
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
                    // Example: code 204 becomes NO_FILL and is reported as
                    // AdErrors.create("ApplovinInterstitial", "NO_FILL") for this placement; an
                    // unlisted code such as 5 is reported as UNSPECIFIED_ERROR.
                    onLoadFailed(placementId, AdErrors.create("ApplovinInterstitial", errorName));

                }

                @Override
                public void a(com.applovin.d.a_2 appLovinAd) {
                    if (Logger.checkDebugBuild()) {
                        Logger.infoTagged(tag, "adReceived(), appLovinAd = " + appLovinAd);
                    }
                    // A success callback with a null ad is turned into a load failure with error
                    // 20, so loadedAds never holds a null value.
                    if (appLovinAd == null) {
                        Logger.infoTagged(tag, "adReceived(), Load Success, But The ad is Null, Return!");
                        onLoadFailed(placementId, AdErrors.create(20));
                        return;
                    }
                    Logger.infoTagged(tag, "adReceived(), Load Success, AppLovinAd!");
                    // Replaces any earlier ad for the same placement, so after two successful
                    // loads only the newer ad can be shown.
                    loadedAds.put(placementId, appLovinAd);
                    onAdLoaded(placementId);
                }
            };
            loadListeners.put(placementId, loadListener);
        }
        return loadListener;
    }
}
