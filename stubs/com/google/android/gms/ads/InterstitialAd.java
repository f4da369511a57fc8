// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.internal.LoadCheck;

/**
 * A full-screen ad. Answers through its {@link AdListener} on the main looper.
 */
public final class InterstitialAd {
    /** The last interstitial that was shown, so a test can click it. */
    public static volatile InterstitialAd lastShown;
    /** The last interstitial whose loadAd was called, so a test can read its request. */
    public static volatile InterstitialAd lastRequested;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile AdListener adListener;
    private volatile String adUnitId;
    private volatile AdRequest lastRequest;
    private volatile boolean loaded;
    /** How long an ad stays on screen before the user closes it. */
    public static final long SHOW_MILLIS = 1000;
    private volatile Runnable pendingClose;

    public InterstitialAd(Context context) {
        this.context = context;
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

    /** The request last handed to {@link #loadAd(AdRequest)} (test hook). */
    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        lastRequested = this;
        loaded = false;
        final String unitId = adUnitId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int result = LoadCheck.check(context, unitId);
                AdListener listener = adListener;
                if (result != LoadCheck.OK) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(result);
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        lastShown = this;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        });
        Runnable close = new Runnable() {
            private boolean done;

            @Override
            public void run() {
                if (done) {
                    return;
                }
                done = true;
                if (pendingClose == this) {
                    pendingClose = null;
                }
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        };
        pendingClose = close;
        mainHandler.postDelayed(close, SHOW_MILLIS);
    }

    /**
     * Test hook: the user clicks the shown ad. Its callbacks are posted to the main looper while the ad
     * is on screen (before its close); does nothing otherwise.
     */
    public void click() {
        if (pendingClose == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdLeftApplication();
                }
            }
        });
    }
}
