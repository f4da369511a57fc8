package net.vallara.ads.placement;

import static net.vallara.ads.Ads.controller;
import static net.vallara.ads.Ads.loads;
import static org.junit.Assert.assertEquals;

import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.util.List;

import net.vallara.ads.Ads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PreemptionTest {

    /**
     * top (cpm 5) fails as topResult says, while low (cpm 1) fills the pool. Rounds run at least 1
     * s apart.
     */
    private static String placement(String name, int maxRetryNumber, String topResult) {
        return name + ":\n"
                + "    preload: {strategy: app, inventory: 1}\n"
                + "    preemption: {enable: true, maxRetryNumber: " + maxRetryNumber + ", roundGapInSecond: 1}\n"
                + "    serialList:\n"
                + "      - {vendor: FakeNetwork, cpm: 5, name: top, " + topResult + "}\n"
                + "      - {vendor: FakeNetwork, cpm: 1, name: low}\n";
    }

    @Test
    public void preemptionRetriesWhileThePoolsBestCpmIsBelowTheConfigsBestUpToMaxRetryNumber() {
        // the pool gets low (cpm 1) while top (cpm 5) fails: preemption rounds load top again
        Ads.start(placement("Never", 3, "result: fail") + placement("Later", 5, "fails: 2"));
        // 5000 ms is enough for the first load plus every retry round of either placement.
        Loopers.runFor(5000);

        // top never loads: the first load, then maxRetryNumber rounds
        assertEquals(List.of("top", "low", "top", "top", "top"), loads("Never"));
        // Only low is in the pool.
        assertEquals(1, controller("Never").getPoolSize());
        // top loads in the second round: the pool's best is the config's best, no more rounds
        assertEquals(List.of("top", "low", "top", "top"), loads("Later"));
        // The pool holds low and top.
        assertEquals(2, controller("Later").getPoolSize());
    }
}
