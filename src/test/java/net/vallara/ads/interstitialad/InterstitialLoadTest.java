package net.vallara.ads.interstitialad;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.InterstitialAd;
import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AppCore;
import net.vallara.ads.adadapter.AdmobInterstitialAdapter.AdmobInterstitialAd;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.common.util2.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class InterstitialLoadTest {

    private final List<QuietAd> loaded = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private ErrorInfo failure;

    private InterstitialLoader.Callback callback() {
        return new InterstitialLoader.Callback() {
            @Override
            public void onAdsLoaded(InterstitialLoader loader, List<QuietAd> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onLoadFailed(InterstitialLoader loader, ErrorInfo errorInfo) {
                failure = errorInfo;
            }
        };
    }

    @Test
    public void anAdmobInterstitialLoadsThroughItsPlacementAndShows() {
        AppCore.getInstance().initialize(RuntimeEnvironment.getApplication());
        InterstitialAdManager.getInstance().activePlacements("Interstitial");

        InterstitialAdManager.newLoader("Interstitial").load(1, callback());
        Loopers.runUntil(() -> !loaded.isEmpty() || failure != null);
        assertEquals(null, failure);
        assertEquals(1, loaded.size());
        QuietAd ad = loaded.get(0);
        assertEquals(AdmobInterstitialAd.class, ad.getClass());
        assertEquals("ca-app-pub-0000000000000000/1000000001", InterstitialAd.lastRequested.getAdUnitId());

        ad.setListener(new QuietAd.Listener() {
            @Override
            public void onAdShown() {
                events.add("shown");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        });
        ad.show();
        Loopers.runUntil(() -> events.contains("closed"));
        assertEquals(List.of("shown", "closed"), events);

        // a placement that config doesn't have
        InterstitialAdManager.newLoader("Missing").load(1, callback());
        Loopers.runUntil(() -> failure != null);
        assertEquals(2, failure.getCode());
    }
}
