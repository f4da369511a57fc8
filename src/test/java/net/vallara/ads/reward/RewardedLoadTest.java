package net.vallara.ads.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.util.List;

import net.vallara.AppCore;
import net.vallara.ads.Ads;
import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAd;
import net.vallara.ads.base.RewardVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RewardedLoadTest {

    @Test
    public void anAdmobRewardedVideoLoadsThroughItsPlacementAndRewards() {
        // AppCore must be initialized before placements can be activated.
        AppCore.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Without activation, the request below gets no placement to load from.
        RewardAdManager.getInstance().activatePlacements("RewardedVideo");

        Ads.Load load = Ads.Load.requestVideos("RewardedVideo", 1).awaitEnd();
        assertNull(load.error);
        assertEquals(AdmobRewardedVideoAd.class, load.ads.get(0).getClass());

        RewardVideoAd ad = (RewardVideoAd) load.ads.get(0);
        Ads.Events events = new Ads.Events();
        // The listener is set before show, so no event is missed.
        ad.setListener(events);
        ad.show();
        Loopers.runUntil(() -> events.heard.contains("closed"));
        // The events arrive in this order, with a reward amount of 1.
        assertEquals(List.of("shown", "rewarded 1", "closed"), events.heard);
    }
}
