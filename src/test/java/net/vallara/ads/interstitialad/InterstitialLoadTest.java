package net.vallara.ads.interstitialad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.ads.InterstitialAd;
import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.util.List;

import net.vallara.AppCore;
import net.vallara.ads.Ads;
import net.vallara.ads.adadapter.AdmobInterstitialAdapter.AdmobInterstitialAd;
import net.vallara.ads.base.QuietAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class InterstitialLoadTest {

    @Test
    public void anAdmobInterstitialLoadsThroughItsPlacementAndShows() {
        // Nothing is put into the config first. "Interstitial" must already be in the config the
        // app starts with.
        AppCore.getInstance().initialize(RuntimeEnvironment.getApplication());
        InterstitialAdManager.getInstance().activatePlacements("Interstitial");

        Ads.Load load = Ads.Load.request("Interstitial", 1).awaitEnd();
        assertNull(load.error);
        assertEquals(AdmobInterstitialAd.class, load.ads.get(0).getClass());
        // The request used the unit id from the placement's config.
        assertEquals("ca-app-pub-0000000000000000/1000000001", InterstitialAd.lastRequested.getAdUnitId());

        QuietAd ad = (QuietAd) load.ads.get(0);
        Ads.Events events = new Ads.Events();
        ad.setListener(events);
        ad.show();
        Loopers.runUntil(() -> events.heard.contains("closed"));
        // Nobody clicked, so only shown and closed are heard.
        assertEquals(List.of("shown", "closed"), events.heard);

        // a placement that config doesn't have
        Ads.Load missing = Ads.Load.request("Missing", 1).awaitEnd();
        // A placement missing from config still ends the load, through onLoadFailed with code 2.
        assertEquals(2, missing.error.getCode());
    }
}
