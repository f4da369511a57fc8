/*
 * Adapter that lets the shared ad pipeline load AppLovin rewarded videos. initSDK checks that the
 * imported d_2 class can be loaded and that the device runs API 11 or later. initializeSDK then
 * starts the shared ApplovinRewardedVideoManager, or still posts onComplete if that check fails.
 * The instance methods register with the manager under the first placement id and receive results
 * through the AdLoadListener this class implements. createAd builds the ApplovinRewardedVideoAd
 * that is shown.
 */
package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.applovin.adview.d_2;

import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.NetworkManager;
import net.vallara.ads.common.util.Logger;

public class ApplovinRewardedVideoAdapter extends AcbInterstitialAdapter implements NetworkManager.AdLoadListener {
    public ApplovinRewardedVideoAdapter(Context context, AdNetworkConfig adConfig) {
        super(context, adConfig);
    }

    public static boolean initSDK(Context context) {
        try {
            // Referencing the class makes the JVM load it; if the library is absent a linkage
            // Error such as NoClassDefFoundError is thrown, and it is caught so the method returns
            // false instead of crashing.
            d_2.class.getSimpleName();
        } catch (Error error) {
            return false;
        }

        // Below API 11 (HONEYCOMB) the adapter also reports itself unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Logger.infoTagged("ApplovinRewardedVideoAdapter", "Failed to init Applovin Rewarded Video Sdk, Android must be HONEYCOMB or later.");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, Runnable onComplete) {
        if (!initSDK(application)) {
            if (onComplete != null) {
                // Unlike the interstitial adapter, a skipped start posts onComplete to a Handler
                // on the calling thread, so it runs after this method returns; that thread needs a
                // Looper.
                new Handler().post(onComplete);
            }
            return;
        }
        // There is no initialized flag here, so every call that passes initSDK reaches
        // requestInitialize.
        ApplovinRewardedVideoManager.getInstance().requestInitialize(application, backgroundHandler, new Handler(), onComplete);
    }

    public static void updateGdprConsentGranted(boolean consent) {
        ApplovinRewardedVideoManager.getInstance().setGdprConsentGranted(consent);
    }

    @Override
    public NetworkManager.NetworkAd createAd(AdNetworkConfig config) {
        return new ApplovinRewardedVideoAd(config);
    }
    @Override
    public void setCacheConfig() {
        // Uses 86400 where the interstitial adapter uses 3600; the other two values are the same.
        adConfig.setCacheConfig(86400, 4, 1);
    }
    @Override
    protected boolean isSdkReady() {
        return ApplovinRewardedVideoManager.getInstance().isSdkReady();
    }
    @Override
    public void load() {
        // With no placement id the load fails at once with error 15, the same as in the
        // interstitial adapter.
        if (adConfig.getPlacementIds().length < 1) {
            notifyLoadFailed(AdErrors.create(15));
        } else {
            ApplovinRewardedVideoManager.getInstance().registerLoad(adConfig.getPlacementIds()[0], this);
        }
    }
    @Override
    public void cancel() {
        super.cancel();
        // The length check keeps cancel from reading index 0 of an empty placement array, which is
        // the case where load registered nothing.
        if (adConfig.getPlacementIds().length >= 1) {
            ApplovinRewardedVideoManager.getInstance().unregisterLoad(adConfig.getPlacementIds()[0], this);
        }
    }
}
