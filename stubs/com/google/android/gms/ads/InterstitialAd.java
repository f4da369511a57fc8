// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.ScreenAd;

/**
 * A full-screen ad. Answers through its {@link AdListener} on the main looper.
 */
public final class InterstitialAd extends ScreenAd {
    /** The last interstitial that was shown, so a test can click it. */
    public static volatile InterstitialAd lastShown;
    /** The last interstitial whose loadAd was called, so a test can read its ad unit. */
    public static volatile InterstitialAd lastRequested;

    private volatile AdListener adListener;
    private volatile String adUnitId;

    public InterstitialAd(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The ad unit id set on this ad (test hook). */
    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        lastRequested = this;
        startLoad(adUnitId);
    }

    public void show() {
        if (startShow(null)) {
            lastShown = this;
        }
    }

    @Override
    protected void onLoaded() {
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    protected void onFailedToLoad(int errorCode) {
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdFailedToLoad(errorCode);
        }
    }

    @Override
    protected void onOpened() {
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    protected void onClicked() {
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdLeftApplication();
        }
    }

    @Override
    protected void onClosed() {
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
