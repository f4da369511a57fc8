package net.vallara.ads.placement;

import static net.vallara.ads.Ads.controller;
import static org.junit.Assert.assertEquals;

import com.tormerio.app.framework.TestApplication;

import java.util.List;

import net.vallara.ads.Ads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AdEventsUnsampledTest {

    @Test
    public void aDeviceAboveTheSamplingRateSendsNoEvent() {
        // the device's rate is above the config's flurrySamplingRate (10): not sampled
        List<String> events = Ads.startWithEvents(11, 3);

        controller("Events");
        // 2 requested, but the single fake item gives 1.
        Ads.Load load = Ads.Load.request("Events", 2).awaitEnd();
        assertEquals(1, load.ads.size());
        // Nothing at all reaches the app, not even the dead-ad report.
        assertEquals(List.of(), events);
    }
}
