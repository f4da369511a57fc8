// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.internal.ScreenAd;

/**
 * The process-wide rewarded video ad (see MobileAds.getRewardedVideoAdInstance). Answers through
 * its {@link RewardedVideoAdListener} on the main looper; the reward comes at the end of the video.
 */
public final class RewardedVideoAd extends ScreenAd {
    /** Type of the reward handed out at the end of a video. */
    public static final String REWARD_TYPE = "reward";
    /** Amount of the reward handed out at the end of a video. */
    public static final int REWARD_AMOUNT = 1;

    private volatile RewardedVideoAdListener listener;
    private volatile PublisherAdRequest lastPublisherAdRequest;

    public RewardedVideoAd(Context context) {
        super(context);
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** The request of the last load if it was a PublisherAdRequest, else null (test hook). */
    public PublisherAdRequest getLastPublisherAdRequest() {
        return lastPublisherAdRequest;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        lastPublisherAdRequest = null;
        startLoad(adUnitId);
    }

    public void loadAd(String adUnitId, PublisherAdRequest request) {
        lastPublisherAdRequest = request;
        startLoad(adUnitId);
    }

    public void show() {
        startShow(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener current = listener;
                if (current != null) {
                    current.onRewarded(new RewardItem(REWARD_TYPE, REWARD_AMOUNT));
                }
            }
        });
    }

    /** Drops the loaded ad and the listener. */
    public void destroy(Context context) {
        unload();
        listener = null;
    }

    @Override
    protected void onLoaded() {
        RewardedVideoAdListener current = listener;
        if (current != null) {
            current.onRewardedVideoAdLoaded();
        }
    }

    @Override
    protected void onFailedToLoad(int errorCode) {
        RewardedVideoAdListener current = listener;
        if (current != null) {
            current.onRewardedVideoAdFailedToLoad(errorCode);
        }
    }

    @Override
    protected void onOpened() {
        RewardedVideoAdListener current = listener;
        if (current != null) {
            current.onRewardedVideoAdOpened();
        }
    }

    @Override
    protected void onClicked() {
        RewardedVideoAdListener current = listener;
        if (current != null) {
            current.onRewardedVideoAdLeftApplication();
        }
    }

    @Override
    protected void onClosed() {
        RewardedVideoAdListener current = listener;
        if (current != null) {
            current.onRewardedVideoAdClosed();
        }
    }
}
