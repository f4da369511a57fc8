package net.vallara.ads.placement;

import static net.vallara.ads.Ads.loads;
import static net.vallara.ads.Ads.names;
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
public class LoadOrderTest {

    @Test
    public void adsComeOutInListOrderAndABiddingAdBeforeTheWaitingTasksOfLowerCpm() {
        // parallelCount 2 lets p1 and p2 load together, and p1's delay of 100 makes p2 answer
        // first.
        Ads.start("Lists:\n"
                + "    preload: {strategy: initiative, inventory: 1}\n"
                + "    parallelCount: 2\n"
                + "    tempInventoryTime: 500\n"
                + "    parallelList:\n"
                + "      - {vendor: FakeNetwork, cpm: 5, name: p1, delay: 100}\n"
                + "      - {vendor: FakeNetwork, cpm: 4, name: p2}\n"
                + "    serialList:\n"
                + "      - {vendor: FakeNetwork, cpm: 3, name: s1}\n"
                + "      - {vendor: FakeNetwork, cpm: 2, name: s2}\n"
                + "Bidding:\n"
                + "    preload: {strategy: initiative, inventory: 1}\n"
                + "    serialList:\n"
                + "      - {vendor: FakeNetwork, cpm: 3, name: bid, bidType: bidding, priority: 9}\n"
                + "      - {vendor: FakeNetwork, cpm: 5, name: high, priority: 5}\n"
                + "      - {vendor: FakeNetwork, cpm: 2, name: low}\n");

        // p2 answers before p1, and the serial list waits for both: still p1, p2, s1, s2
        Ads.Load lists = Ads.Load.request("Lists", 4).awaitEnd();
        assertEquals(null, lists.error);
        assertEquals(List.of("p1", "p2", "s1", "s2"), loads("Lists"));
        // Ads come out in list order, not in the order their items answered.
        assertEquals(List.of("p1", "p2", "s1", "s2"), names(lists.ads));

        // the bidding item loads first; its ad comes out before the waiting item of lower cpm
        Ads.Load bidding = Ads.Load.request("Bidding", 3).awaitEnd();
        assertEquals(null, bidding.error);
        // The bidding item loads first, although it is listed before an item of higher cpm.
        assertEquals(List.of("bid", "high", "low"), loads("Bidding"));
        // Ads are ordered by cpm: high (5), then bid (3), then low (2).
        assertEquals(List.of("high", "bid", "low"), names(bidding.ads));
    }
}
