/*
 * Wraps a loaded Mobile Ads interstitial as a QuietAd. The SDK's close, leave-application and open
 * callbacks become the base class's closed, clicked and displayed notifications. The constructor
 * attaches the listener at once, so events reach this wrapper from the moment it owns the SDK
 * object. release detaches the listener and drops both references.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.common.util.Logger;

public class AdmobInterstitialAd extends QuietAd {
    protected InterstitialAd interstitialAd;

    /**
     * A click is reported from onAdLeftApplication, when the user has followed the ad out of the
     * app; onAdOpened is treated as the moment of display.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            Logger.infoTagged("AcbAdmobInterstitialAd", "onAdClosed(), user close the Ad");
            notifyAdClosed();
        }

        @Override
        public void onAdLeftApplication() {
            Logger.infoTagged("AcbAdmobInterstitialAd", "onAdLeftApplication(), user click the Ad");
            notifyAdClicked();
        }

        @Override
        public void onAdOpened() {
            Logger.infoTagged("AcbAdmobInterstitialAd", "onAdOpened(), Ad display");
            notifyAdDisplayed();
        }
    };

    public AdmobInterstitialAd(AdNetworkConfig config, InterstitialAd aInterstitialAd) {
        super(config);
        interstitialAd = aInterstitialAd;
        interstitialAd.setAdListener(adListener);
    }

    @Override
    public void showAd() {
        Logger.infoTagged("AcbAdmobInterstitialAd", "show(), interstitialAd = " + interstitialAd);

        // The field is null after release, so calling show on a released ad does nothing.
        if (interstitialAd == null) {
            return;
        }

        Logger.infoTagged("AcbAdmobInterstitialAd", "showAd(), interstitialAd.isLoaded() = "
                                         + interstitialAd.isLoaded());

        // show is called only once the SDK reports the ad as loaded; otherwise the call is dropped
        // and no display or close callback follows.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void release() {
        super.release();

        // Clearing the SDK listener before dropping the references stops late callbacks from
        // notifying a released ad. The null check makes a second release harmless.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);

            adListener = null;
            interstitialAd = null;
        }
    }
}
