// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * What the stand-in's full-screen ads share: a load answers on the main looper; a shown ad opens,
 * stays on screen for {@link #SHOW_MILLIS}, then closes; a test may click it while it is on screen.
 */
public abstract class ScreenAd {
    /** How long an ad stays on screen before the user closes it. */
    public static final long SHOW_MILLIS = 1000;

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean loaded;
    private volatile Runnable pendingEnd;
    private volatile Runnable pendingClose;

    protected ScreenAd(Context context) {
        this.context = context;
    }

    protected abstract void onLoaded();

    protected abstract void onFailedToLoad(int errorCode);

    protected abstract void onOpened();

    protected abstract void onClicked();

    protected abstract void onClosed();

    public boolean isLoaded() {
        return loaded;
    }

    protected void unload() {
        loaded = false;
    }

    protected void startLoad(final String adUnitId) {
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int result = LoadCheck.check(context, adUnitId);
                if (result != LoadCheck.OK) {
                    onFailedToLoad(result);
                    return;
                }
                loaded = true;
                onLoaded();
            }
        });
    }

    /**
     * Shows a loaded ad: it opens now; at the end of its time on screen, {@code atEnd} (if any) runs,
     * then it closes. Returns false when no ad is loaded.
     */
    protected boolean startShow(Runnable atEnd) {
        if (!loaded) {
            return false;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onOpened();
            }
        });
        pendingEnd = atEnd;
        if (atEnd != null) {
            mainHandler.postDelayed(atEnd, SHOW_MILLIS);
        }
        pendingClose = new Runnable() {
            @Override
            public void run() {
                pendingClose = null;
                onClosed();
            }
        };
        mainHandler.postDelayed(pendingClose, SHOW_MILLIS);
        return true;
    }

    /**
     * Test hook: the user clicks the shown ad; its callbacks come while the ad is on screen (before
     * its close). Does nothing otherwise.
     */
    public void click() {
        if (pendingClose != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onClicked();
                }
            });
        }
    }

    /**
     * Test hook: the user closes the shown ad before its end: what was due at the end does not come,
     * and the close comes now.
     */
    public void closeEarly() {
        Runnable close = pendingClose;
        if (close != null) {
            if (pendingEnd != null) {
                mainHandler.removeCallbacks(pendingEnd);
            }
            mainHandler.removeCallbacks(close);
            mainHandler.post(close);
        }
    }
}
