/*
 * Runnable that AdManager.showInterstitialAd posts to the main thread; it attaches the listener
 * first, then shows the ad.
 */
package h5adapter;

import net.vallara.ads.base.QuietAd;

class InterstitialShowTask implements Runnable {
    final AdManager adManager;
    final QuietAd interstitialAd;

    InterstitialShowTask(AdManager adManager, QuietAd interstitialAd) {
        this.adManager = adManager;
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void run() {
        interstitialAd.setListener(new InterstitialAdListener(this));
        interstitialAd.show();
    }
}
