package net.vallara.ads.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AppCore;
import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAd;
import net.vallara.ads.base.RewardVideoAd;
import net.vallara.ads.common.util2.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RewardedLoadTest {

    private final List<RewardVideoAd> loaded = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private ErrorInfo failure;

    @Test
    public void anAdmobRewardedVideoLoadsThroughItsPlacementAndRewards() {
        AppCore.getInstance().initialize(RuntimeEnvironment.getApplication());
        RewardAdManager.getInstance().activatePlacements("RewardedVideo");

        RewardAdManager.getPlacement("RewardedVideo").load(1, new RewardedAd.LoadListener() {
            @Override
            public void onLoaded(RewardedAd placement, List<RewardVideoAd> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onError(RewardedAd placement, ErrorInfo errorInfo) {
                failure = errorInfo;
            }
        });
        Loopers.runUntil(() -> !loaded.isEmpty() || failure != null);
        assertNull(failure);
        assertEquals(AdmobRewardedVideoAd.class, loaded.get(0).getClass());

        RewardVideoAd ad = loaded.get(0);
        ad.setListener(new RewardVideoAd.Listener() {
            @Override
            public void onAdShown() {
                events.add("shown");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onRewarded(int rewardAmount) {
                events.add("rewarded " + rewardAmount);
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        });
        ad.show();
        Loopers.runUntil(() -> events.contains("closed"));
        assertEquals(List.of("shown", "rewarded 1", "closed"), events);
    }
}
