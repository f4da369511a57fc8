/*
 * Wraps a loaded Facebook interstitial as a QuietAd and measures how long the ad takes to move
 * between events. The constructor attaches this class's listener, which replaces the loading
 * adapter's. doShow records the show start time, and the listener callbacks then notify display,
 * close and click and stamp the display, impression and click times. reportDuration sorts each
 * interval into a bucket and sends it to AnalyticsTracker. It does this only when the static
 * placementName matches the placement name in this ad's config.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.common.analytics.AnalyticsTracker;
import net.vallara.ads.common.util.Logger;

public class FacebookInterstitialAd extends QuietAd {
    private static final String LOG_TAG = "AcbFBInterstitialAd";
    /**
     * Static, so it is shared by every instance; while it is null or empty, no durations are
     * reported.
     */
    public static String placementName;

    /**
     * The timestamps stay 0 until their event fires, so an interval whose start event never
     * happened measures from 0.
     */
    private long showStartTime;
    private long impressionTime;
    private long displayTime;
    private long clickTime;

    private InterstitialAd interstitialAd;

    public FacebookInterstitialAd(AdNetworkConfig config, InterstitialAd interstitialAd) {
        super(config);
        this.interstitialAd = interstitialAd;
        // Field initializers run before the constructor body, so adListener is already assigned
        // here.
        this.interstitialAd.setAdListener(adListener);
    }

    @Override
    public void doShow() {
        Logger.infoTagged(LOG_TAG,"show(), interstitialAd = " + interstitialAd);
        if(interstitialAd == null) {
            return;
        }

        Logger.infoTagged(LOG_TAG,"showAd(), interstitialAd.isLoaded() = " + interstitialAd.isAdLoaded());
        if(interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }

        // The start time is recorded even when the ad was not loaded and show was skipped.
        showStartTime = System.currentTimeMillis();
    }

    @Override
    public void release() {
        super.release();
        if(interstitialAd != null) {
            // destroy is called only once, because the field is set to null right after.
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    // Reports the elapsed time between two ad events, bucketed, for the configured placement only.
    private void reportDuration(String tag, long start, long end) {
        String right = "";
        String left = "";
        long duration = 0;

        if(TextUtils.isEmpty(placementName)) {
            return;
        }

        if(getConfig() == null) {
            return;
        }

        if(getConfig().getPlacementName() != null && placementName.equals(getConfig().getPlacementName())) {
            right = getConfig().getPlacementName();
        } else {
            return;
        }

        if (getConfig().getPlacementIds().length > 0) {
            left = getConfig().getPlacementIds()[0];
        } else {
            return;
        }

        // Each bucket is the upper bound of its range; for example, 450 ms gives "500". Anything
        // 3000 ms or more, including an interval starting from an unset 0 timestamp, stays "3sUP",
        // and a negative interval gives "0".
        duration = end - start;
        String value = "3sUP";
        if(duration < 0) {
            value = "0";
        } else if (duration < 100) {
            value = "100";
        } else if(duration < 200) {
            value = "200";
        } else if(duration < 500) {
            value = "500";
        } else if(duration < 700) {
            value = "700";
        } else if(duration < 1000) {
            value = "1000";
        } else if(duration < 1500) {
            value = "1500";
        } else if(duration < 2000) {
            value = "2000";
        } else if(duration < 3000) {
            value = "3000";
        }


        // The event name is the placement name joined directly to the first placement id.
        AnalyticsTracker.trackEventWithValues(right + left, tag, value);
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            Logger.infoTagged(LOG_TAG,"onInterstitialDisplayed(), Ad display");
            notifyAdDisplayed();

            displayTime = System.currentTimeMillis();
            reportDuration("adShow_display", showStartTime, displayTime);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Logger.infoTagged(LOG_TAG,"onInterstitialDismissed(), user closed the Ad");
            notifyAdClosed();
        }

        // Load errors and load success are handled by the adapter before hand-off; here they are
        // ignored.
        @Override
        public void onError(Ad ad, AdError adError) {

        }

        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.infoTagged(LOG_TAG, "onAdClicked(), user click the Ad");
            notifyAdClicked();

            clickTime = System.currentTimeMillis();
            // All three intervals end at the same click time.
            reportDuration("impression_click", impressionTime, clickTime);
            reportDuration("display_click", displayTime, clickTime);
            reportDuration("adShow_click", showStartTime, clickTime);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            impressionTime = System.currentTimeMillis();
            reportDuration("adShow_impression", showStartTime, impressionTime);
        }
    };

}
