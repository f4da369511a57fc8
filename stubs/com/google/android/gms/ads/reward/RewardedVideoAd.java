// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.internal.LoadCheck;

/**
 * The process-wide rewarded video ad (see MobileAds.getRewardedVideoAdInstance). Answers through
 * its {@link RewardedVideoAdListener} on the main looper.
 */
public final class RewardedVideoAd {
    /** Type of the reward handed out after a show. */
    public static final String REWARD_TYPE = "reward";
    /** Amount of the reward handed out after a show. */
    public static final int REWARD_AMOUNT = 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile RewardedVideoAdListener listener;
    private volatile String lastAdUnitId;
    private volatile AdRequest lastAdRequest;
    private volatile PublisherAdRequest lastPublisherAdRequest;
    private volatile boolean loaded;
    /** How long an ad stays on screen before the user closes it. */
    public static final long SHOW_MILLIS = 1000;
    private volatile Runnable pendingClose;
    private volatile Runnable pendingReward;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** The ad unit id of the last load (test hook). */
    public String getLastAdUnitId() {
        return lastAdUnitId;
    }

    /** The request of the last load if it was an AdRequest, else null (test hook). */
    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }

    /** The request of the last load if it was a PublisherAdRequest, else null (test hook). */
    public PublisherAdRequest getLastPublisherAdRequest() {
        return lastPublisherAdRequest;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        lastAdRequest = request;
        lastPublisherAdRequest = null;
        startLoad(adUnitId);
    }

    public void loadAd(String adUnitId, PublisherAdRequest request) {
        lastAdRequest = null;
        lastPublisherAdRequest = request;
        startLoad(adUnitId);
    }

    private void startLoad(final String adUnitId) {
        lastAdUnitId = adUnitId;
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int result = LoadCheck.check(context, adUnitId);
                RewardedVideoAdListener current = listener;
                if (result != LoadCheck.OK) {
                    if (current != null) {
                        current.onRewardedVideoAdFailedToLoad(result);
                    }
                    return;
                }
                loaded = true;
                if (current != null) {
                    current.onRewardedVideoAdLoaded();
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
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener current = listener;
                if (current != null) {
                    current.onRewardedVideoAdOpened();
                }
            }
        });
        pendingReward = new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener current = listener;
                if (current != null) {
                    current.onRewarded(new RewardItem(REWARD_TYPE, REWARD_AMOUNT));
                }
            }
        };
        mainHandler.postDelayed(pendingReward, SHOW_MILLIS);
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
                RewardedVideoAdListener current = listener;
                if (current != null) {
                    current.onRewardedVideoAdClosed();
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
                RewardedVideoAdListener current = listener;
                if (current != null) {
                    current.onRewardedVideoAdLeftApplication();
                }
            }
        });
    }

    /**
     * Test hook: the user closes the shown video before its end: no reward, and the close comes now.
     */
    public void closeEarly() {
        Runnable close = pendingClose;
        if (close != null) {
            mainHandler.removeCallbacks(pendingReward);
            mainHandler.removeCallbacks(close);
            mainHandler.post(close);
        }
    }

    /** Drops the loaded ad and the listener. */
    public void destroy(Context context) {
        loaded = false;
        listener = null;
    }
}
