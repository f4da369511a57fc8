package h5adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.tormerio.app.framework.Loopers;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeAdsTest {

    /**
     * Drains the evaluated scripts. Example: "window.PlatformAPI.f({});" gives "f({})".
     */
    private static List<String> scripts() {
        List<String> names = new ArrayList<>();
        for (String script : Cocos2dxJavascriptJavaBridge.evaluatedScripts) {
            names.add(script.replace("window.PlatformAPI.", "").replace(");", ")"));
        }
        Cocos2dxJavascriptJavaBridge.evaluatedScripts.clear();
        return names;
    }

    /** Runs the main looper task by task until the condition holds. */
    private static void stepUntil(java.util.function.BooleanSupplier condition) {
        // Runs one task at a time rather than settling, so the test can act while the ad is on
        // screen. Stops after 1000 tasks.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Loopers.openAndCloseActivities();
        }
    }

    @Test
    public void theGameLoadsShowsAndHearsInterstitialsAndRewardedVideos() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // The bridge sends no scripts before this call.
        CCNativeAPIProxy.onJSInited();

        CCNativeAPIProxy.loadInterstitialAd("Interstitial");
        Loopers.settle();
        assertTrue(CCNativeAPIProxy.isInterstitialReady());
        // An event with no data carries an empty key and value: ({'':''}).
        assertEquals(List.of("onInterstitialAdLoad({'':''})"), scripts());
        CCNativeAPIProxy.showInterstitialAd("Interstitial");
        stepUntil(() -> InterstitialAd.lastShown != null);
        InterstitialAd.lastShown.click();
        Loopers.settle();
        // Another interstitial is loaded after the close, so it is ready again.
        assertTrue(CCNativeAPIProxy.isInterstitialReady());
        assertEquals(List.of("onInterstitialAdLoad({'':''})", "onInterstitialAdShow({'':''})",
                "onInterstitialAdClick({'':''})", "onInterstitialAdClose({'':''})"), scripts());

        RewardedVideoAd video = MobileAds.getRewardedVideoAdInstance(RuntimeEnvironment.getApplication());
        CCNativeAPIProxy.loadRewardVideoAd("RewardedVideo");
        Loopers.settle();
        CCNativeAPIProxy.showRewardVideoAd("RewardedVideo");
        // The video stops being loaded once it is shown, which marks the show as started.
        stepUntil(() -> !video.isLoaded());
        video.click();
        Loopers.settle();
        List<String> rewarded = scripts();
        // Load is reported twice before the show. Click and close carry a duration, so only their
        // prefix is checked.
        assertEquals(List.of("onRewardVideoLoad({'':''})", "onRewardVideoLoad({'':''})", "onRewardVideoShow({'':''})"),
                rewarded.subList(0, 3));
        assertTrue(rewarded.get(3).startsWith("onRewardVideoClick({'duration':'"));
        // A video watched to its end rewards 1, and the reward comes before the close.
        assertEquals("onRewardVideoReward({'reward':'1'})", rewarded.get(4));
        assertTrue(rewarded.get(5).startsWith("onRewardVideoClose({'duration':'"));
        assertEquals(6, rewarded.size());

        // closed before its end: rewarded with 0
        CCNativeAPIProxy.showRewardVideoAd("RewardedVideo");
        stepUntil(() -> !video.isLoaded());
        video.closeEarly();
        Loopers.settle();
        List<String> unrewarded = scripts();
        // Index 0 is not checked. After an early close the reward comes last, with 0.
        assertEquals("onRewardVideoShow({'':''})", unrewarded.get(1));
        assertTrue(unrewarded.get(2).startsWith("onRewardVideoClose({'duration':'"));
        assertEquals("onRewardVideoReward({'reward':'0'})", unrewarded.get(3));
    }
}
