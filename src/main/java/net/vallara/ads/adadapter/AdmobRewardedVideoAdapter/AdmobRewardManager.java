/*
 * Drives the single process-wide rewarded video instance of the Mobile Ads SDK for
 * AdmobRewardedVideoAdapter through the SharedAdManager base. Since the SDK exposes one rewarded
 * instance, every load, show and destroy uses the one key rewardAdKey. The one listener maps each
 * SDK callback to the base class's notify method for that key. initialize goes through
 * GoogleAdInitializer. loadAd builds an AdRequest or a PublisherAdRequest depending on the vendor
 * name, and both carry the same consent and content-rating extras.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import net.vallara.AppCore;
import net.vallara.ads.adadapter.google.GoogleAdInitializer;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.SharedAdManager;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;

class AdmobRewardManager extends SharedAdManager {

    /**
     * The only key this manager uses; the adapter and ad classes pass the same key, so the base
     * class tracks all rewarded loads as one slot.
     */
    protected static String rewardAdKey = "googleRewardAd";
    private static AdmobRewardManager instance;

    /**
     * Because the SDK instance is shared, these callbacks are reported to whatever the base class
     * currently holds for rewardAdKey.
     */
    private RewardedVideoAdListener rewardListener = new RewardedVideoAdListener(){

        @Override
        public void onRewardedVideoAdLoaded() {
            AdmobRewardManager.this.notifyLoaded(rewardAdKey);
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            AdmobRewardManager.this.notifyLoadFailed(rewardAdKey, AdErrors.fromNetworkError("Admob Rewarded Video", errorCode));
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            Logger.debugTagged("AcbAdmobRewardManager", "on Ad reward");
            // Only the reward amount is passed on; the reward type in RewardItem is not.
            AdmobRewardManager.this.notifyRewarded(rewardAdKey, rewardItem.getAmount());
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Logger.debugTagged("AcbAdmobRewardManager", "on Ad Display");
            AdmobRewardManager.this.notifyDisplayed(rewardAdKey);
        }

        // Start and completion are ignored; onRewarded is what reports the earned reward.
        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            Logger.debugTagged("AcbAdmobRewardManager", "On Ad Closed");
            AdmobRewardManager.this.notifyClosed(rewardAdKey);
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Logger.debugTagged("AcbAdmobRewardManager", "on Ad clicked");
            AdmobRewardManager.this.notifyClicked(rewardAdKey);
        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };

    /**
     * The single manager shared by the rewarded adapter and ad classes, created on first call.
     */
    static AdmobRewardManager getInstance () {
        if (instance == null) {
            synchronized (AdmobRewardManager.class) {
                if (instance == null) {
                    instance = new AdmobRewardManager();
                }
            }
        }
        return instance;
    }

    private AdmobRewardManager() {}

    @Override
    protected void initialize(Application application, final Handler handler, final Runnable completeHandler) {
        GoogleAdInitializer.initialize(application, new Runnable() {
            @Override
            public void run() {
                // The completion callback is used for both outcomes, so readiness is checked again
                // to choose between the base class's success and failure reporting.
                if (GoogleAdInitializer.isReady()) {
                    AdmobRewardManager.this.onInitSucceeded(handler, completeHandler);
                } else {
                    AdmobRewardManager.this.onInitFailed(handler, completeHandler);
                }
            }
        },handler);

    }

    @Override
    protected void showAd(String adKey, SharedAdManager.ManagedAd ad) {
        // The show is skipped when the shared instance has nothing loaded, so no display or close
        // callback follows.
        if (MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).isLoaded()){
            MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).show();
        }
    }

    @Override
    protected void loadAd(String adKey, final SharedAdManager.AdLoader listener) {
        // Request the rewarded video with the adapter's config
        handler.post(new Runnable() {
            // SDK work runs on the base class's handler. The listener is set again on every load
            // so the shared instance reports to this manager.
            @Override
            public void run() {
                MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).setRewardedVideoAdListener(rewardListener);
                // The cast requires the loader to be an AdmobRewardedVideoAdapter; that adapter's
                // onLoad passes itself here.
                AdNetworkConfig adNetworkConfig = ((AdmobRewardedVideoAdapter) listener).getConfig();

                // A vendor name of "admobrewardedvideo", in any letter case, takes the AdRequest
                // path. Any other vendor name falls through to a PublisherAdRequest.
                if (adNetworkConfig.getVendorName().equalsIgnoreCase("admobrewardedvideo")){

                    // This Huawei consent refusal exists only on the AdRequest branch; the
                    // publisher branch below has no such check.
                    if (!AppCore.getInstance().hasGdprConsent() && GoogleAdInitializer.isHuawei){
                        notifyLoadFailed(rewardAdKey,AdErrors.fromNetworkMessage(adNetworkConfig.getVendorName(),"GDPR NOT CONSENT HUWEI User can't onLoad "));
                        return;
                    }

                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (!TextUtils.isEmpty(adNetworkConfig.getRequestInfo())) {
                        builder.setContentUrl(adNetworkConfig.getRequestInfo());
                    }
                    // With logging enabled, a second placement id is registered as a test device
                    // id. The ad unit is always the first id.
                    if (Logger.isEnabled() && adNetworkConfig.getPlacementIds().length > 1) {
                        builder.addTestDevice(adNetworkConfig.getPlacementIds()[1]);
                    }

                    Bundle bundle = new Bundle();
                    if (!AppCore.getInstance().hasGdprConsent()) {
                        bundle.putString("npa", "1");
                    }
                    if (!AppCore.getInstance().getMaxAdContentRating().equals("unknow")) {
                        bundle.putString("max_ad_content_rating", AppCore.getInstance().getMaxAdContentRating());
                    }
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                    AdRequest adRequest  = builder.build();
                    // The outcome arrives later through rewardListener's loaded or failed
                    // callbacks.
                    MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).loadAd(adNetworkConfig.getPlacementIds()[0], adRequest);
                    return;
                }

                // The publisher request carries the same content URL, consent and rating extras
                // and the same test-device rule.
                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                if (!TextUtils.isEmpty(adNetworkConfig.getRequestInfo())) {
                    builder.setContentUrl(adNetworkConfig.getRequestInfo());
                }

                Bundle bundle = new Bundle();
                if (!AppCore.getInstance().hasGdprConsent()){
                    bundle.putString("npa", "1");
                }
                if (!AppCore.getInstance().getMaxAdContentRating().equals("unknow")){
                    bundle.putString("max_ad_content_rating", AppCore.getInstance().getMaxAdContentRating());
                }
                builder.addNetworkExtrasBundle(AdMobAdapter.class ,bundle);

                if(Logger.isEnabled() && adNetworkConfig.getPlacementIds().length > 1){
                    builder.addTestDevice(adNetworkConfig.getPlacementIds()[1]);
                }

                MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).loadAd(adNetworkConfig.getPlacementIds()[0], builder.build());
            }
        });
    }

    @Override
    protected void destroyAd(String adKey, SharedAdManager.ManagedAd ad) {
        // Destroying the shared instance affects every ad under rewardAdKey, since there is only
        // one.
        MobileAds.getRewardedVideoAdInstance(AppContext.getContext()).destroy(AppContext.getContext());
    }

    @Override
    protected void cancelLoadAd(String adKey, SharedAdManager.AdLoader listener) {

    }
}
