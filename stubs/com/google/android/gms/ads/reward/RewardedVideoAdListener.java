// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.reward;

/**
 * Rewarded video callbacks. c() and f() are kept under the callers' names; the stand-in never
 * calls them.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdOpened();

    void c();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdLeftApplication();

    void f();
}
