// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.internal.InterstitialScreenAd;

/**
 * A full-screen publisher ad. Answers through its {@link AdListener} on the main looper; a click is
 * told as clicked, then as leaving the app.
 */
public final class PublisherInterstitialAd extends InterstitialScreenAd {
    /** The last publisher interstitial that was shown, so a test can click it. */
    public static volatile PublisherInterstitialAd lastShown;
    /** The last publisher interstitial whose loadAd was called, so a test can read its ad unit. */
    public static volatile PublisherInterstitialAd lastRequested;

    public PublisherInterstitialAd(Context context) {
        super(context);
    }

    public void loadAd(PublisherAdRequest request) {
        lastRequested = this;
        startLoad(getAdUnitId());
    }

    public void show() {
        if (startShow(null)) {
            lastShown = this;
        }
    }

    @Override
    protected void onClicked() {
        getAdListener().onAdClicked();
        super.onClicked();
    }
}
