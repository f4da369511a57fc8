/*
 * Loads a Facebook interstitial for the first placement id and hands it on as a
 * FacebookInterstitialAd. onLoad creates the ad, attaches the listener and calls loadAd, then
 * creates callbackHandler on the calling thread. The success callback is posted to that handler;
 * it wraps the ad and drops the adapter's reference before notifyAdsLoaded. Errors are reported
 * straight from the listener. release destroys the ad only while the adapter still holds it.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.common.util.Logger;

public class FacebookInterstitialAdapter extends AcbInterstitialAdapter {
    private static final String LOG_TAG = "FacebookInterstitialAdapter";
    private InterstitialAd interstitialAd;
    private Handler callbackHandler;

    public FacebookInterstitialAdapter(Context context, AdNetworkConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        // Loading is refused below API level 15.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Logger.infoTagged(LOG_TAG, "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void setCacheConfig() {
        // The first parameter is 60 * 60 = 3600.
        config.setCacheParams(60 * 60, 100, 5);
    }

    @Override
    public void onLoad() {
        // A missing placement id fails at once with error code 15.
        if (config.getPlacementIds().length <= 0) {
            Logger.error("Facebook Interstitial Adapter onLoad() must have plamentId");
            this.notifyLoadFailed(AdErrors.fromCode(15));
            return;
        }

        interstitialAd = new InterstitialAd(context, config.getPlacementIds()[0]);
        interstitialAd.setAdListener(adListener);
        try {
            interstitialAd.loadAd();
        } catch (Throwable throwable) {
            // Any Throwable from loadAd is reported as code 9 with its full stack trace text.
            notifyLoadFailed(AdErrors.fromCodeAndMessage(9,
                    "Unexpected exception " + (throwable == null ? "exception=null" : Log.getStackTraceString(throwable))));
        }

        // new Handler() binds to the current thread's Looper, so posted load results run on the
        // thread that called onLoad.
        callbackHandler = new Handler();
    }

    @Override
    public void release() {
        super.release();
        // After a successful load the field is null, so an ad now owned by the wrapper is not
        // destroyed here.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {

        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Errors are reported straight away rather than posted to callbackHandler, using the
            // SDK's error message.
            notifyLoadFailed(AdErrors.fromVendorMessage("Facebook Interstitial", adError.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(Ad ad) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(Logger.checkDebugBuild()) {
                        Logger.infoTagged(LOG_TAG,"onAdLoaded(), ad = " + ad);
                    }

                    // A null ad is reported as error code 20.
                    if(ad == null) {
                        Logger.infoTagged(LOG_TAG,"onAdLoaded(), Load Success, But The ad is Null, Return!");
                       notifyLoadFailed(AdErrors.fromCode(20));
                        return;
                    }

                    Logger.infoTagged(LOG_TAG, "onAdLoaded(), Load Success, Facebook!");
                    // The wrapper's constructor replaces this listener, so later ad events go to
                    // the wrapper, not to the adapter.
                    net.vallara.ads.base.QuietAd quietAd = new FacebookInterstitialAd(config, interstitialAd);
                    List<net.vallara.ads.base.QuietAd> list = new ArrayList<>();
                    list.add(quietAd);
                    // Clearing the field hands ownership to the wrapper and keeps release from
                    // destroying it.
                    interstitialAd = null;
                    notifyAdsLoaded(list);
                }
            });

        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    };

}
