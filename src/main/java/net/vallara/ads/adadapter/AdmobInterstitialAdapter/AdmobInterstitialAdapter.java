/*
 * Loads one Mobile Ads interstitial for the first placement id in the network config and hands it
 * to the base adapter as an AdmobInterstitialAd. onLoad checks the placement list and the Huawei
 * consent rule on the calling thread, then creates the SDK object and request on the main looper.
 * The shared listener turns the SDK's load result into notifyAdLoaded or notifyAdLoadFailed. On
 * success the SDK object moves into the wrapper and the field is cleared, so each load builds a
 * fresh InterstitialAd.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import net.vallara.AppCore;
import net.vallara.ads.adadapter.google.GoogleAdInitializer;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;

public class AdmobInterstitialAdapter extends AdAdapter {
    protected InterstitialAd interstitialAd;

    /**
     * Only load events are handled here; once the wrapper is built, its constructor replaces this
     * listener on the SDK object with its own display listener.
     */
    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            notifyAdLoadFailed(AdErrors.fromNetworkError("Admob Interstitial", errorCode));
        }

        @Override
        public void onAdLoaded() {
            Logger.infoTagged("AdmobInterstitialAdapter", "onAdLoaded()");
            // After this line, later events for this SDK object go to the wrapper, not the
            // adapter. Clearing the field before notifying leaves the wrapper as the sole holder
            // of the loaded object.
            AdmobInterstitialAd ad = new AdmobInterstitialAd(config, interstitialAd);
            ArrayList ads = new ArrayList<>();
            ads.add(ad);
            interstitialAd = null;
            notifyAdLoaded(ads);
        }
    };

    public AdmobInterstitialAdapter(Context context, AdNetworkConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        // GINGERBREAD is API level 9; older devices are reported as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Logger.infoTagged("AdmobInterstitialAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }

        return true;
    }

    public static void initializeSDK(Application application, Runnable completeHandler) {
        GoogleAdInitializer.initialize(application, completeHandler,handler);
    }

    @Override
    public void setCacheConfig() {
        config.setCacheLimits(3600, 100, 5);
    }

    @Override
    protected boolean isSdkReady() {
        return GoogleAdInitializer.isReady();
    }

    @Override
    public void onLoad() {

        // An empty placement array fails with error code 15 before any SDK work is done; only
        // index 0 is used for the ad unit.
        if (config.getPlacementIds().length <= 0) {
            Logger.error("Admob Interstitial Adapter onLoad() must have plamentId");
            notifyAdLoadFailed(AdErrors.create(15));
            return;
        }
        // On Huawei devices, a user without GDPR consent gets no request at all, instead of the
        // non-personalized request used on other devices.
        if (GoogleAdInitializer.isHuawei && !AppCore.getInstance().hasGdprConsent()){
            Logger.errorTagged("AdmobInterstitialAdapter","GDPR NOT CONSENT HUWEI User can't onLoad ");
            notifyAdLoadFailed(AdErrors.fromNetworkMessage(config.getVendorName(),"GDPR NOT CONSENT HUWEI User can't onLoad "));
            return;
        }
        // Posting means onLoad returns before the request is made; the outcome arrives later
        // through adListener or the catch below.
        Handler mainHandler = new Handler(AppContext.getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Creating Objects are performed on the main thread.
                try {
                    interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(config.getPlacementIds()[0]);
                    interstitialAd.setAdListener(adListener);

                    Logger.infoTagged("AdmobInterstitialAdapter", "onLoad(), Start Load AdmobInterstitialAd, interstitialAd = " + interstitialAd);

                    AdRequest.Builder builder = new AdRequest.Builder();

                    // Non-empty request info is sent to the SDK as the content URL.
                    if (!TextUtils.isEmpty(config.getRequestInfo())) {
                        builder.setContentUrl(config.getRequestInfo());
                    }

                    // Without consent only non-personalized ads are requested
                    Bundle bundle = new Bundle();
                    if (!AppCore.getInstance().hasGdprConsent()){
                        bundle.putString("npa", "1");
                    }
                    // The rating is added only when it differs from the literal "unknow", which
                    // marks an unset rating.
                    if (!AppCore.getInstance().getMaxAdContentRating().equals("unknow")){
                        bundle.putString("max_ad_content_rating", AppCore.getInstance().getMaxAdContentRating());
                    }
                    builder.addNetworkExtrasBundle(AdMobAdapter.class ,bundle);
                    AdRequest adRequest = builder.build();


                    interstitialAd.loadAd(adRequest);
                } catch (Throwable e) {
                    notifyAdLoadFailed(AdErrors.create(9,
                            "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                }
            }
        });
    }
}
