package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.util.List;

import net.vallara.AppCore;
import net.vallara.ads.Ads;
import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAd;
import net.vallara.ads.adadapter.DfpInterstitialAdapter.DfpInterstitialAd;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.base.RewardVideoAd;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.reward.RewardAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class GoogleNetworksTest {

    @Test
    public void dfpAndAdxAdsLoadAndShowAndTheirErrorsReachTheLoader() {
        // In "Both", Dfp (cpm 2) comes before Adx (cpm 1).
        Ads.put("interstitialAds", "Dfp: {serialList: [{vendor: DfpInterstitial, cpm: 2, placementIds: [/6499/dfp]}]}\n"
                + "Adx: {serialList: [{vendor: AdxInterstitial, cpm: 2, placementIds: [adx-unit]}]}\n"
                + "Both: {serialList: [{vendor: DfpInterstitial, cpm: 2, placementIds: [/6499/dfp]},"
                + " {vendor: AdxInterstitial, cpm: 1, placementIds: [adx-unit]}]}\n");
        Ads.put("rewardedAds", "DfpVideo: {serialList: [{vendor: DfpRewardedVideo, cpm: 4, placementIds: [/6499/video]}]}\n"
                + "AdxVideo: {serialList: [{vendor: AdxRewardedVideo, cpm: 3, placementIds: [adx-video]}]}\n");
        AppCore.getInstance().initialize(RuntimeEnvironment.getApplication());
        InterstitialAdManager.getInstance().activatePlacements("Dfp", "Adx", "Both");
        RewardAdManager.getInstance().activatePlacements("DfpVideo", "AdxVideo");

        for (String placement : new String[]{"Dfp", "Adx"}) {
            QuietAd ad = (QuietAd) Ads.Load.request(placement, 1).awaitEnd().ads.get(0);
            // The Adx placement yields the same class as the Dfp one.
            assertEquals(DfpInterstitialAd.class, ad.getClass());
            Ads.Events events = new Ads.Events();
            ad.setListener(events);
            ad.show();
            // Showing goes through BackgroundActivity. A null pendingAd after the activities open
            // and close means the ad was handed over.
            Loopers.openAndCloseActivities();
            assertNull(BackgroundActivity.pendingAd);
            PublisherInterstitialAd.lastShown.click();
            Loopers.runUntil(() -> events.heard.contains("closed"));
            // Only "shown" first and "closed" last are fixed. "clicked" just has to come in
            // between.
            assertEquals("shown", events.heard.get(0));
            assertTrue(events.heard.contains("clicked"));
            assertEquals("closed", events.heard.get(events.heard.size() - 1));
        }

        for (String placement : new String[]{"DfpVideo", "AdxVideo"}) {
            RewardVideoAd video = (RewardVideoAd) Ads.Load.requestVideos(placement, 1).awaitEnd().ads.get(0);
            assertEquals(AdmobRewardedVideoAd.class, video.getClass());
            // The video was requested with a publisher ad request.
            assertTrue(MobileAds.getRewardedVideoAdInstance(RuntimeEnvironment.getApplication()).getLastPublisherAdRequest() != null);
            Ads.Events events = new Ads.Events();
            video.setListener(events);
            video.show();
            Loopers.runUntil(() -> events.heard.contains("closed"));
            // Exact order, with a reward amount of 1.
            assertEquals(List.of("shown", "rewarded 1", "closed"), events.heard);
        }

        // offline: a vendor error reaches the loader as that vendor's, after the round went on to the next item
        Context app = RuntimeEnvironment.getApplication();
        // No active network means offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Cleared so the check below sees only this round's requests.
        PublisherInterstitialAd.lastRequested = null;
        Ads.Load failed = Ads.Load.request("Both", 1).awaitEnd();
        assertTrue(failed.ads.isEmpty());
        assertEquals(AdErrors.VENDOR_ERROR, failed.error.getCode());
        // The error belongs to Adx, the second item, and Adx's unit was the last one requested. So
        // the round went past Dfp before failing.
        assertEquals("AdxInterstitial", failed.error.getExtras().get("vendor"));
        assertEquals(2, failed.error.getExtras().get("vendor_code"));
        assertEquals("adx-unit", PublisherInterstitialAd.lastRequested.getAdUnitId());
    }
}
