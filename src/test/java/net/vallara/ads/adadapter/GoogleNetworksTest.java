package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.AppCore;
import net.vallara.ads.adadapter.DfpInterstitialAdapter.DfpInterstitialAd;
import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAd;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.base.RewardVideoAd;
import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.common.util2.ErrorInfo;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.interstitialad.InterstitialLoader;
import net.vallara.ads.reward.RewardAdManager;
import net.vallara.ads.reward.RewardedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.yaml.snakeyaml.Yaml;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class GoogleNetworksTest {

    private final List<String> events = new ArrayList<>();
    private ErrorInfo error;

    private void start() {
        AppFramework.getConfig().put("interstitialAds", new Yaml().load(
                "Dfp: {serialList: [{vendor: DfpInterstitial, cpm: 2, placementIds: [/6499/dfp]}]}\n"
                + "Adx: {serialList: [{vendor: AdxInterstitial, cpm: 2, placementIds: [adx-unit]}]}\n"
                + "Both: {serialList: [{vendor: DfpInterstitial, cpm: 2, placementIds: [/6499/dfp]},"
                + " {vendor: AdxInterstitial, cpm: 1, placementIds: [adx-unit]}]}\n"));
        AppFramework.getConfig().put("rewardedAds", new Yaml().load(
                "DfpVideo: {serialList: [{vendor: DfpRewardedVideo, cpm: 4, placementIds: [/6499/video]}]}\n"
                + "AdxVideo: {serialList: [{vendor: AdxRewardedVideo, cpm: 3, placementIds: [adx-video]}]}\n"));
        AppCore.getInstance().initialize(RuntimeEnvironment.getApplication());
        InterstitialAdManager.getInstance().activePlacements("Dfp", "Adx", "Both");
        RewardAdManager.getInstance().activatePlacements("DfpVideo", "AdxVideo");
    }

    private QuietAd loadInterstitial(String placement) {
        List<QuietAd> ads = new ArrayList<>();
        error = null;
        InterstitialAdManager.newLoader(placement).load(1, new InterstitialLoader.Callback() {
            @Override
            public void onAdsLoaded(InterstitialLoader loader, List<QuietAd> loaded) {
                ads.addAll(loaded);
            }

            @Override
            public void onLoadFailed(InterstitialLoader loader, ErrorInfo errorInfo) {
                error = errorInfo;
            }
        });
        Loopers.runUntil(() -> !ads.isEmpty() || error != null);
        return ads.isEmpty() ? null : ads.get(0);
    }

    private void showAndClick(QuietAd ad) {
        events.clear();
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
        Loopers.openAndCloseActivities();
        assertTrue(BackgroundActivity.pendingAd == null);
        PublisherInterstitialAd.lastShown.click();
        Loopers.runUntil(() -> events.contains("closed"));
    }

    private RewardVideoAd loadVideo(String placement) {
        List<RewardVideoAd> ads = new ArrayList<>();
        RewardAdManager.getPlacement(placement).load(1, new RewardedAd.LoadListener() {
            @Override
            public void onLoaded(RewardedAd loader, List<RewardVideoAd> loaded) {
                ads.addAll(loaded);
            }

            @Override
            public void onError(RewardedAd loader, ErrorInfo errorInfo) {
                error = errorInfo;
            }
        });
        Loopers.runUntil(() -> !ads.isEmpty());
        return ads.get(0);
    }

    @Test
    public void dfpAndAdxAdsLoadAndShowAndTheirErrorsReachTheLoader() {
        start();
        for (String placement : new String[]{"Dfp", "Adx"}) {
            QuietAd ad = loadInterstitial(placement);
            assertEquals(DfpInterstitialAd.class, ad.getClass());
            showAndClick(ad);
            assertEquals("shown", events.get(0));
            assertTrue(events.contains("clicked"));
            assertEquals("closed", events.get(events.size() - 1));
        }

        for (String placement : new String[]{"DfpVideo", "AdxVideo"}) {
            RewardVideoAd video = loadVideo(placement);
            assertEquals(AdmobRewardedVideoAd.class, video.getClass());
            assertTrue(MobileAds.getRewardedVideoAdInstance(RuntimeEnvironment.getApplication()).getLastPublisherAdRequest() != null);
            List<String> heard = new ArrayList<>();
            video.setListener(new RewardVideoAd.Listener() {
                @Override
                public void onAdShown() {
                    heard.add("shown");
                }

                @Override
                public void onAdClicked() {
                    heard.add("clicked");
                }

                @Override
                public void onRewarded(int rewardAmount) {
                    heard.add("rewarded " + rewardAmount);
                }

                @Override
                public void onAdClosed() {
                    heard.add("closed");
                }
            });
            video.show();
            Loopers.runUntil(() -> heard.contains("closed"));
            assertEquals(List.of("shown", "rewarded 1", "closed"), heard);
        }

        // offline: a vendor error reaches the loader as that vendor's, after the round went on to the next item
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PublisherInterstitialAd.lastRequested = null;

        assertNull(loadInterstitial("Both"));
        assertEquals(AdErrors.VENDOR_ERROR, error.getCode());
        Map<String, Object> extras = error.getExtras();
        assertEquals("AdxInterstitial", extras.get("vendor"));
        assertEquals(2, extras.get("vendor_code"));
        assertEquals("adx-unit", PublisherInterstitialAd.lastRequested.getAdUnitId());
    }
}
