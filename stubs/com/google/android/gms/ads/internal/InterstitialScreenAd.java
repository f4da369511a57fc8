// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.internal;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * What the stand-in's interstitials share: their ad unit and an {@link AdListener} that hears them.
 */
public abstract class InterstitialScreenAd extends ScreenAd {
    private volatile AdListener adListener;
    private volatile String adUnitId;

    protected InterstitialScreenAd(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        // Can be set again at any time here; the real SDK throws once an id is set.
        this.adUnitId = adUnitId;
    }

    /** The ad unit id set on this ad (test hook). */
    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    protected AdListener getAdListener() {
        AdListener listener = adListener;
        return listener != null ? listener : new AdListener() {
        };
    }

    @Override
    protected void onLoaded() {
        getAdListener().onAdLoaded();
    }

    @Override
    protected void onFailedToLoad(int errorCode) {
        getAdListener().onAdFailedToLoad(errorCode);
    }

    @Override
    protected void onOpened() {
        getAdListener().onAdOpened();
    }

    @Override
    protected void onClicked() {
        getAdListener().onAdLeftApplication();
    }

    @Override
    protected void onClosed() {
        getAdListener().onAdClosed();
    }
}
