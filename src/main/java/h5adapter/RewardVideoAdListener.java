/*
 * Relays reward video events to JavaScript and keeps AdManager.rewardGranted in step, so a close
 * without a reward still reports a reward of 0. Click and close report seconds since show: a start
 * at 1000 ms and a close at 13500 ms give duration "12.5".
 */
package h5adapter;

import net.vallara.ads.base.RewardVideoAd;

class RewardVideoAdListener implements RewardVideoAd.Listener
{
    final RewardVideoShowTask showTask;
    RewardVideoAd rewardVideoAd;

    RewardVideoAdListener(RewardVideoShowTask task)
    {
        showTask = task;
        rewardVideoAd = task.rewardVideoAd;
    }

    @Override
    public void onAdClicked() {
        showTask.adManager.callPlatformApiWithParam("onRewardVideoClick", "duration", String.valueOf((System.currentTimeMillis() - showTask.adManager.rewardVideoStartTime) / 1000f));
    }

    @Override
    public void onRewarded(int rewardAmount) {
        showTask.adManager.rewardGranted = true;
        showTask.adManager.callPlatformApiWithParam("onRewardVideoReward", "reward", String.valueOf(rewardAmount));
    }

    @Override
    public void onAdClosed() {
        showTask.adManager.callPlatformApiWithParam("onRewardVideoClose", "duration", String.valueOf((System.currentTimeMillis() - showTask.adManager.rewardVideoStartTime) / 1000f));
        // Runs after the close call, so JavaScript receives onRewardVideoClose before any zero
        // reward.
        showTask.adManager.notifyRewardGranted();

        rewardVideoAd.release();
        rewardVideoAd = null;
    }

    @Override
    public void onAdShown() {
        showTask.adManager.callPlatformApiWithParam("onRewardVideoShow", "", "");
        showTask.adManager.rewardGranted = false;
    }
}
