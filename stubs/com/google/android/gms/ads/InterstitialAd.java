// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.InterstitialScreenAd;

/**
 * A full-screen ad. Answers through its {@link AdListener} on the main looper.
 */
public final class InterstitialAd extends InterstitialScreenAd {
    /** The last interstitial that was shown, so a test can click it. */
    public static volatile InterstitialAd lastShown;
    /** The last interstitial whose loadAd was called, so a test can read its ad unit. */
    public static volatile InterstitialAd lastRequested;

    public InterstitialAd(Context context) {
        super(context);
    }

    /**
     * The request is ignored here; the real SDK sends its targeting with the ad.
     */
    public void loadAd(AdRequest request) {
        lastRequested = this;
        startLoad(getAdUnitId());
    }

    public void show() {
        if (startShow(null)) {
            lastShown = this;
        }
    }
}
