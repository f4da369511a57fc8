package net.vallara.ads.placement;

import static net.vallara.ads.Ads.controller;
import static org.junit.Assert.assertEquals;

import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.util.Collections;
import java.util.List;

import net.vallara.ads.common.prefs.PrefsManager;

import net.vallara.ads.Ads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AdEventsTest {

    @Test
    public void aSampledDeviceGetsTheRepeatedEventsAndTheDeadAdsOfTheLastRun() {
        // the device's rate equals the config's flurrySamplingRate (10): sampled
        List<String> events = Ads.startWithEvents(10, 3);

        // the controller reports the 3 ads that the last run left in the pool, once
        controller("Events");
        // The report is posted, so the loopers must run before counting.
        Loopers.idleAll();
        // One identical event per dead ad, 3 in all.
        assertEquals(3, Collections.frequency(events, "AcbAdEvent_StrategyRequest discard_ad=Events$&dead"));
        // The stored count is reset to 0, not removed: the -1 default would show removal.
        assertEquals(0, PrefsManager.getInstance().getInt("AdsCount_Events", -1));

        // a loader asking for 2 ads: ad_load twice
        Ads.Load.request("Events", 2).awaitEnd();
        // One event per requested ad, even though the pool holds one.
        assertEquals(2, Collections.frequency(events, "AcbAdEvent_AppLoadAd load=Events"));
        // Still 3, so the dead ads are reported only once.
        assertEquals(3, Collections.frequency(events, "AcbAdEvent_StrategyRequest discard_ad=Events$&dead"));
    }
}
