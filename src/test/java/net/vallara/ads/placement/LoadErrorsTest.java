package net.vallara.ads.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.google.android.gms.ads.InterstitialAd;
import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import net.vallara.ads.adadapter.AdmobInterstitialAdapter.AdmobInterstitialAd;

import net.vallara.ads.Ads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LoadErrorsTest {

    @Test
    public void aLoadFailsWithTheCodeOfItsErrorAndABadItemLetsTheRoundGoOn() {
        // With the initiative strategy, each placement loads only for the requests below, never by
        // itself.
        Ads.start("Slow:\n"
                + "    preload: {strategy: initiative, inventory: 1}\n"
                + "    loadTimeoutInSecond: 1\n"
                + "    serialList:\n"
                + "      - {vendor: FakeNetwork, cpm: 1, name: silent, result: never}\n"
                + "Unknown:\n"
                + "    preload: {strategy: initiative, inventory: 1}\n"
                + "    serialList:\n"
                + "      - {vendor: NoSuchNetwork, cpm: 1}\n"
                + "Admob:\n"
                + "    preload: {strategy: initiative, inventory: 1}\n"
                + "    serialList:\n"
                + "      - {vendor: AdmobInterstitial, cpm: 2}\n"
                + "      - {vendor: AdmobInterstitial, cpm: 1, placementIds: [\"ca-app-pub-0000000000000000/3000000003\"]}\n");

        // The timeout is measured from here, before the Slow request is made.
        long start = SystemClock.uptimeMillis();
        Ads.Load slow = Ads.Load.request("Slow", 1);
        Ads.Load unknown = Ads.Load.request("Unknown", 1);
        // Two are asked for, but only the second item can give an ad.
        Ads.Load admob = Ads.Load.request("Admob", 2);

        // no adapter for the vendor: 11
        unknown.awaitEnd();
        // There is no ad, and the error names the missing adapter.
        assertEquals(11, unknown.error.getCode());

        // the item without a placement id fails with 15, the next item still loads the ad
        admob.awaitEnd();
        assertEquals(1, admob.ads.size());
        assertTrue(admob.ads.get(0) instanceof AdmobInterstitialAd);
        // The second item's placement id is the one that reached the SDK.
        assertEquals("ca-app-pub-0000000000000000/3000000003", InterstitialAd.lastRequested.getAdUnitId());
        // One item loaded, yet the load still reports the other item's failure.
        assertEquals(15, admob.error.getCode());

        // an item that never answers: the load fails with 4 once loadTimeoutInSecond has passed
        Loopers.runFor(900 - (SystemClock.uptimeMillis() - start));
        // The clock now stands at 900 ms after start, under the 1 s timeout, so the load must
        // still be open.
        assertFalse(slow.finished);
        slow.awaitEnd();
        assertEquals(4, slow.error.getCode());
        // The timeout is never reported early: at least 1000 ms have passed.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
        assertEquals(0, slow.ads.size());
    }
}
