// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads;

/**
 * Ad callbacks; every one is a no-op the callers override.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
