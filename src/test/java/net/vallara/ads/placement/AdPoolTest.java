package net.vallara.ads.placement;

import static net.vallara.ads.Ads.controller;
import static net.vallara.ads.Ads.loads;
import static net.vallara.ads.Ads.names;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.time.Duration;
import java.util.List;

import net.vallara.ads.Ads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Ad reads System.currentTimeMillis(), which follows Robolectric's clock only in instrumented classes
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, instrumentedPackages = "net.vallara.ads.base")
public class AdPoolTest {

    /**
     * Three placements share one config, and each is checked only after its preload has finished.
     */
    @Test
    public void thePoolKeepsAdsByCpmThenPriorityFetchesNoExpiredOneAndKeepsTheBetterDuplicate() {
        // app placements load while the screen is on, as it is here
        Ads.start("Pool:\n"
                + "    preload: {strategy: app, inventory: 5}\n"
                + "    expiryTimer: false\n"
                + "    parallelList:\n"
                + "      - {vendor: FakeNetwork, cpm: 1, name: a}\n"
                + "      - {vendor: FakeNetwork, cpm: 2, name: c, priority: 1}\n"
                + "    serialList:\n"
                + "      - {vendor: FakeNetwork, cpm: 2, name: d, priority: 5}\n"
                + "      - {vendor: FakeNetwork, cpm: 4, name: e}\n"
                + "      - {vendor: FakeNetwork, cpm: 3, name: x, expireSeconds: 60}\n"
                + "Dedup:\n"
                + "    preload: {strategy: app, inventory: 3}\n"
                + "    deDuplicate: true\n"
                + "    parallelList:\n"
                + "      - {vendor: FakeNetwork, cpm: 2, name: mid, placementIds: [u1]}\n"
                + "    serialList:\n"
                + "      - {vendor: FakeNetwork, cpm: 3, name: high, placementIds: [u1]}\n"
                + "      - {vendor: FakeNetwork, cpm: 1, name: low, placementIds: [u1]}\n"
                + "Tie:\n"
                + "    preload: {strategy: app, inventory: 2}\n"
                + "    deDuplicate: true\n"
                + "    parallelList:\n"
                + "      - {vendor: FakeNetwork, cpm: 2, name: p1, priority: 1, placementIds: [u2]}\n"
                + "    serialList:\n"
                + "      - {vendor: FakeNetwork, cpm: 2, name: p5, priority: 5, placementIds: [u2]}\n");

        // Dedup and Tie are waited on by their loads, not their pool size, because duplicates
        // leave those pools smaller than their inventory.
        Loopers.runUntil(() -> controller("Pool").getPoolSize() == 5 && loads("Dedup").size() == 3 && loads("Tie").size() == 2);
        // loads lists each item's load in order: the parallel list's items first, then the serial
        // list's.
        assertEquals(List.of("c", "a", "d", "e", "x"), loads("Pool"));
        // by cpm, then the higher priority (d: 5 before c: 1); x (cpm 3) expires after 60 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // x is expired by now but still counts in the pool, since expiryTimer is off.
        assertEquals(5, controller("Pool").getPoolSize());
        // Asking for 10 of a pool of 5 gives only the 4 unexpired ads, and this is not an error.
        assertEquals(List.of("e", "d", "c", "a"), names(controller("Pool").fetchAds(10, true, "test")));

        // mid, then high (better: replaces mid), then low (worse: dropped)
        Loopers.runFor(500);
        // Three loads that share placement id u1 leave a single ad.
        assertEquals(1, controller("Dedup").getPoolSize());
        assertEquals(List.of("high"), names(controller("Dedup").fetchAds(10, true, "test")));
        // at equal cpm, the higher priority is the better duplicate
        assertEquals(List.of("p5"), names(controller("Tie").fetchAds(10, true, "test")));
    }
}
