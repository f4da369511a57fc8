/*
 * Runnable that AdManager.showRewardVideoAd posts; in order, it clears the reward flag, shows the
 * video, records the start time used for durations, then attaches the listener.
 */
package h5adapter;

import net.vallara.ads.base.RewardVideoAd;

class RewardVideoShowTask implements Runnable {
    final AdManager adManager;
    final RewardVideoAd rewardVideoAd;

    RewardVideoShowTask(AdManager adManager, RewardVideoAd rewardVideoAd) {
        this.adManager = adManager;
        this.rewardVideoAd = rewardVideoAd;
    }

    @Override
    public void run() {
        adManager.rewardGranted = false;
        rewardVideoAd.show();
        adManager.rewardVideoStartTime = System.currentTimeMillis();
        rewardVideoAd.setListener(new RewardVideoAdListener(this));
    }
}
