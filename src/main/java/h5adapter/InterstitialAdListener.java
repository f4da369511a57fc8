/*
 * Relays an interstitial's shown, clicked and closed events to JavaScript as PlatformAPI calls,
 * and releases the ad on close.
 */
package h5adapter;

import net.vallara.ads.base.QuietAd;

class InterstitialAdListener implements QuietAd.Listener {
    final InterstitialShowTask showTask;
    QuietAd interstitialAd;

    InterstitialAdListener(InterstitialShowTask task) {
        showTask = task;
        this.interstitialAd = task.interstitialAd;
    }

    @Override
    public void onAdShown() {
        showTask.adManager.callPlatformApiWithParam("onInterstitialAdShow", "", "");
    }

    @Override
    public void onAdClicked() {
        showTask.adManager.callPlatformApiWithParam("onInterstitialAdClick", "", "");
    }

    @Override
    public void onAdClosed() {
        showTask.adManager.callPlatformApiWithParam("onInterstitialAdClose", "", "");

        // Release happens only on close, so a shown ad stays held until it is dismissed.
        interstitialAd.release();
        interstitialAd = null;
    }
}
