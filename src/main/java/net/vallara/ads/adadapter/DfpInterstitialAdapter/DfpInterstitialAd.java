/*
 * Wraps an already loaded PublisherInterstitialAd as a QuietAd so the generic ad layer can show it
 * and hear its events. showAd installs a listener that turns Google's open, click,
 * leave-application and close callbacks into notifyAdDisplayed, notifyAdClicked and
 * notifyAdClosed, then calls show. The single field is dropped on close or on release, whichever
 * comes first, and the listener is cleared at the same time.
 */
package net.vallara.ads.adadapter.DfpInterstitialAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.common.util.Logger;

public class DfpInterstitialAd extends QuietAd {
    private static final String logTag = "DfpInterstitialAd";


    /**
     * Handed over by the loading adapter; set to null after the ad closes or is released.
     */
    private PublisherInterstitialAd publisherInterstitialAd;

    public DfpInterstitialAd(AdNetworkConfig aConfig, PublisherInterstitialAd ad) {
        super(aConfig);
        this.publisherInterstitialAd = ad;
    }

    @Override
    public void showAd() {
        // The loader cleared its own listener before handing the ad over, so this listener is the
        // only one receiving events while the ad is shown.
        publisherInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                notifyAdClicked();
                Logger.debugTagged(logTag, "Ad Clicked");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                notifyAdClosed();
                Logger.debugTagged(logTag, "Ad Closed");

                // The check is needed because release may already have cleared the field before
                // the close callback arrives.
                if (publisherInterstitialAd != null) {
                    publisherInterstitialAd.setAdListener(null);
                    publisherInterstitialAd = null;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            // Leaving the application is reported through notifyAdClicked as well, so both this
            // callback and onAdClicked count as clicks.
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                notifyAdClicked();
                Logger.debugTagged(logTag, "Ad Clicked onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                notifyAdDisplayed();
                Logger.debugTagged(logTag, "Ad Display");
            }
        });
        publisherInterstitialAd.show();
    }

    @Override
    public void release() {
        Logger.debugTagged(logTag, "Ad doRelease");
        if (publisherInterstitialAd != null) {
            publisherInterstitialAd.setAdListener(null);
            publisherInterstitialAd = null;
        }
        // The local ad reference is cleared before the base class release runs.
        super.release();
    }
}
