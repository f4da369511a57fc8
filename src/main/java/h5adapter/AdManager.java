/*
 * Singleton bridge between the JavaScript game in the Cocos2d-x view and the native ad SDK. Load
 * requests post loader creation to a main-thread handler. Load callbacks append ads to one queue
 * per format. Show calls take the oldest queued ad, post a show task, then ask for a refill.
 * Results go back to JavaScript as window.PlatformAPI calls, which evaluateJs runs on the GL
 * thread only after onJsInited has marked the script ready. setActivity must come first, since
 * both evaluation and onJsInited use the activity.
 */
package h5adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.framework.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.base.RewardVideoAd;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.interstitialad.InterstitialLoader;
import net.vallara.ads.reward.RewardAdManager;
import net.vallara.ads.reward.RewardedAd;
import net.vallara.common.utils.CustomUserIdQuery;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class AdManager {

    /**
     * volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile AdManager instance;

    /**
     * Set when a load is posted; while it is non-null, loadInterstitialAd returns early. Only
     * onLoadFailed clears it, which allows a later retry.
     */
    private InterstitialLoader interstitialLoader;

    /**
     * Same role for reward videos: loadRewardVideoAd returns early while it is set, and onError
     * clears it.
     */
    private RewardedAd rewardVideoLoader;

    private AppActivity activity;

    /**
     * A non-empty batch is queued for showInterstitialAd. A failure is logged, sent as an
     * analytics event and resets the loader. A null or empty batch changes nothing.
     */
    private InterstitialLoader.Callback interstitialListener = new InterstitialLoader.Callback() {
        @Override
        public void onAdsLoaded(InterstitialLoader loader, List<QuietAd> ads) {
            if (ads != null && !ads.isEmpty()) {
                Logger.infoTagged(LOG_TAG, "load interstitial ad success");
                interstitialAds.addAll(ads);
            }
        }

        @Override
        public void onLoadFailed(InterstitialLoader loader, ErrorInfo error) {
            if (error != null) {
                Logger.infoTagged(LOG_TAG, "load interstitial ad failed, error is " + error);
                CCNativeAPIProxy.logEvent("Interstitial_Ad_Load_Failed", "type", error.toString());
            }
            interstitialLoader = null;
        }
    };

    /**
     * Mirror of interstitialListener for reward videos, feeding rewardVideoAds.
     */
    private RewardedAd.LoadListener rewardVideoListener = new RewardedAd.LoadListener() {
        @Override
        public void onLoaded(RewardedAd ad, List<RewardVideoAd> ads) {
            if(ads != null && !ads.isEmpty()) {
                Logger.infoTagged(LOG_TAG, "load reward video ad success");
                rewardVideoAds.addAll(ads);
            }
        }

        @Override
        public void onError(RewardedAd ad, ErrorInfo error) {
            if (error != null) {
                Logger.infoTagged(LOG_TAG, "load reward video ad failed, error is " + error);
                CCNativeAPIProxy.logEvent("RewardVideo_Ad_Load_Failed", "type", error.toString());
            }
            rewardVideoLoader = null;
        }
    };
    private static final String LOG_TAG = "AdManager";
    private String rewardVideoPlacement;
    private String interstitialPlacement;
    private String customUserId = "";
    /**
     * Gate for evaluateJs: until onJsInited sets it, every script is logged and discarded.
     */
    private boolean jsReady = false;

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized ( AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    // Drops and releases the ads that are no longer usable.
    private void releaseInvalidAds(List<? extends Ad> ads) {

        if (ads == null)
        {
            return;
        }

        for(int i = 0; i < ads.size();i++)
        {
            Ad ad = ads.get(i);
            if (ad.isInvalid() )
            {
                ads.remove(ad);
                ad.release();
                // Stepping back makes the next pass read the element that shifted into slot i;
                // with invalid ads at 0 and 1, both are removed.
                i--;
            }
        }
    }

    /**
     * A query is started only while no id is cached, so repeated calls after success cost nothing.
     * Exceptions thrown while starting the query are logged and swallowed.
     */
    private void fetchCustomUserId() {
        if (TextUtils.isEmpty(customUserId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        CustomUserIdQuery.query(BaseApplication.getContext(), new CustomUserIdQuery.Callback() {
                            @Override
                            public void onFailure() {
                                Logger.infoTagged(LOG_TAG, "get custom user id failed");
                            }

                            @Override
                            public void onSuccess(String id) {
                                Logger.infoTagged(LOG_TAG, "get custom user id successfully, user id = " + id);
                                customUserId = id;
                            }
                        });
                    } catch (Exception e) {
                        Logger.infoTagged(LOG_TAG, "query user id failed by " + e);
                    }
                }
            });
        }
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * FIFO queues of loaded ads; index 0 is the oldest and is shown first.
     */
    private ArrayList<QuietAd> interstitialAds = new ArrayList<>();
    private ArrayList<RewardVideoAd> rewardVideoAds = new ArrayList<>();

    /**
     * Shows at most one ad, then always calls loadInterstitialAd so the queue refills. With an
     * empty queue, only the load is attempted.
     */
    public void showInterstitialAd(String placement) {
        Logger.infoTagged(LOG_TAG, "prepare to show interstitial ad");

        if (interstitialAds != null && !interstitialAds.isEmpty()) {
            final QuietAd interstitialAd = interstitialAds.get(0);
            interstitialAds.remove(0);
            if (interstitialAd != null) {
                handler.post(new InterstitialShowTask(this, interstitialAd));
            }
        }

        loadInterstitialAd(placement);
    }

    public void callPlatformApiWithParam(String apiName, String key, Object value) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put(key, value);
        callPlatformApi(apiName, hashMap);
    }

    // Calls window.PlatformAPI.<apiName> with the map as a single-quoted JSON argument.
    public void callPlatformApi(String apiName, Map map) {
        try {
            JSONObject jsonObject = new JSONObject(map);
            String jsonStr = jsonObject.toString();
            // Double quotes become single quotes so the JSON sits in the script as an object
            // literal; key "" with value "" gives
            // window.PlatformAPI.onInterstitialAdLoad({'':''}); Quotes inside values are swapped
            // too.
            jsonStr = jsonStr.replace('\"', '\'');
            String jsFunction = "window.PlatformAPI." + apiName + "(" + jsonStr + ");";
            evaluateJs(jsFunction);
        } catch (NullPointerException e) {
            Logger.errorTagged(LOG_TAG, "fail to call PlatformAPI:" + apiName + ". error:" + e);
        }
    }

    public void setActivity(AppActivity activity) {
        this.activity = activity;
    }

    Context getContext() {
        return activity;
    }

    /**
     * Wall-clock milliseconds set by RewardVideoShowTask at show time; the listener divides
     * elapsed time by 1000 to report seconds.
     */
    long rewardVideoStartTime;

    public void loadInterstitialAd(String placement) {
        if(interstitialLoader != null) {
            return;
        }

        Logger.infoTagged(LOG_TAG, "load interstitial ad");
        // Remembered so isInterstitialReady can restart a load with the same placement.
        this.interstitialPlacement = placement;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The JavaScript side is notified right after load is requested, independently of
                // which listener callback later fires.
                interstitialLoader = InterstitialAdManager.newLoader(placement);
                interstitialLoader.load(1, interstitialListener);
                callPlatformApiWithParam("onInterstitialAdLoad", "", "");
            }
        });
    }

    /**
     * Reset at show, set by onRewarded and checked on close.
     */
    boolean rewardGranted = false;
    // Reports a zero reward when the video was closed without granting one.
    public void notifyRewardGranted() {
        // Setting the flag makes further calls no-ops until the next show resets it.
        if(!rewardGranted) {
            callPlatformApiWithParam("onRewardVideoReward", "reward", "0");
            rewardGranted = true;
        }
    }

    public void showRewardVideoAd(String placement) {
        Logger.infoTagged(LOG_TAG, "prepare to show reward video ad");
        if (rewardVideoAds != null && !rewardVideoAds.isEmpty()) {
            final RewardVideoAd rewardVideoAd = rewardVideoAds.get(0);
            rewardVideoAds.remove(0);
            if (rewardVideoAd != null) {
                handler.post(new RewardVideoShowTask(this, rewardVideoAd));
            }
        }

        loadRewardVideoAd(placement);
    }


    public void loadRewardVideoAd(String placement)
    {
        if (rewardVideoLoader != null)
        {
            return;
        }

        Logger.infoTagged(LOG_TAG, "load reward video");
        this.rewardVideoPlacement = placement;
        handler.post(new Runnable() {
            @Override
            public void run() {
                rewardVideoLoader = RewardAdManager.getPlacement(placement);
                rewardVideoLoader.load(1, rewardVideoListener);
                callPlatformApiWithParam("onRewardVideoLoad", "", "");
            }
        });

    }

    public boolean isRewardVideoReady() {
        // Invalid ads are pruned first, so ready means a usable ad is queued. If none is queued
        // and a placement was seen earlier, a reload starts as a side effect; before any load call
        // the placement is null and nothing loads.
        releaseInvalidAds(rewardVideoAds);

        boolean ready = rewardVideoAds != null && !rewardVideoAds.isEmpty();
        Logger.infoTagged(LOG_TAG, "isRewardVideoReady called, ready ? " + ready);
        if (!ready && !TextUtils.isEmpty(rewardVideoPlacement))
        {
            loadRewardVideoAd(rewardVideoPlacement);
        }

        return ready;
    }

    public void reportError(String name) {
        Analytics.logEvent(name);
    }



    /**
     * Same pruning and reload rule as isRewardVideoReady, for interstitials.
     */
    public boolean isInterstitialReady() {
        releaseInvalidAds(interstitialAds);

        boolean ready = interstitialAds != null && !interstitialAds.isEmpty();
        Logger.infoTagged(LOG_TAG, "isInterstitialReady called, ready ? " + ready);
        if (!ready && !TextUtils.isEmpty(interstitialPlacement))
        {
            loadInterstitialAd(interstitialPlacement);
        }

        return ready;
    }

    public void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    public void evaluateJs(final String script) {
        if (!jsReady) {
            Log.e(LOG_TAG, "javascript is not ready yet");
            return;
        }

        Logger.info("evaluate js:" + script);

        // With no activity set, the script is dropped silently; otherwise evaluation is queued
        // onto the GL thread rather than run on the calling thread.
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(script);
                }
            });
        }
    }

    public String onJsInited() {
        // Set before onJavascriptReady so scripts it evaluates are not dropped. The activity must
        // already be set, or this throws. The package name is returned to the caller.
        jsReady = true;

        activity.onJavascriptReady();

        return activity.getApplication().getPackageName();
    }

    public String getDeviceId() {
        return Settings.Secure.getString(BaseApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the cached id at once; it stays empty until the asynchronous query succeeds.
     */
    public String getCustomUserId() {
        fetchCustomUserId();
        return customUserId;
    }
}
