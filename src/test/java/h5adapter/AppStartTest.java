package h5adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.framework.Loopers;

import io.fabric.sdk.android.Fabric;

import net.vallara.AppCore;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.reward.RewardAdManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theAppStartsItsPartsAndTheGameIsAnsweredOnceItsJavascriptIsReady() {
        H5Application app = (H5Application) RuntimeEnvironment.getApplication();
        assertNotNull(InterstitialAdManager.getInstance().createAdProvider(app, "Interstitial"));
        assertNotNull(RewardAdManager.getInstance().loadAd(app, "RewardedVideo"));
        assertTrue(Fabric.started.getKits().get(0) instanceof Crashlytics);
        // The custom user id is set asynchronously, so the test waits until it is not empty.
        Loopers.runUntil(() -> !CCNativeAPIProxy.getCustomUserId().isEmpty());

        Bundle params = new Bundle();
        params.putString("placement_name", "Interstitial");
        // Start-up logs its own events, so the list is cleared first to put this event at index 0.
        FirebaseAnalytics.loggedEvents.clear();
        new AppCore.Analytics().logEvent("AcbAdEvent_AppShowAd", params);
        assertEquals("AcbAdEvent_AppShowAd", FirebaseAnalytics.loggedEvents.get(0).name);
        assertEquals("Interstitial", FirebaseAnalytics.loggedEvents.get(0).params.getString("placement_name"));

        Robolectric.buildActivity(AppActivity.class).setup();
        // Before onJSInited, calls are dropped, not queued: after init, the first script seen is
        // the reward.
        AdManager.getInstance().callPlatformApiWithParam("onInterstitialAdLoad", "", "");
        Loopers.idleAll();
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluatedScripts.isEmpty());

        // onJSInited answers with the package name.
        assertEquals(app.getPackageName(), CCNativeAPIProxy.onJSInited());
        AdManager.getInstance().callPlatformApiWithParam("onRewardVideoReward", "reward", "2");
        Loopers.idleAll();
        // Params become a JavaScript object literal with single-quoted keys and values.
        assertEquals("window.PlatformAPI.onRewardVideoReward({'reward':'2'});", Cocos2dxJavascriptJavaBridge.evaluatedScripts.get(0));
    }
}
