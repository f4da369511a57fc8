/*
 * Adapter that lets the shared ad pipeline load AppLovin interstitials. The static methods check
 * the Android version and start the shared ApplovinInterstitialManager. The instance methods
 * register this adapter with that manager under the first placement id, and the manager reports
 * back through the AdLoadListener this class implements. createAd builds the
 * ApplovinInterstitialAd that is later shown.
 */
package net.vallara.ads.adadapter.ApplovinInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.NetworkManager;
import net.vallara.ads.common.util.Logger;

public class ApplovinInterstitialAdapter extends AcbInterstitialAdapter implements NetworkManager.AdLoadListener {
    private static boolean initialized = false;

    public ApplovinInterstitialAdapter(Context context, AdNetworkConfig adConfig) {
        super(context, adConfig);
    }

    public static boolean initSDK(Context context) {
        // Devices below API 15 (ICE_CREAM_SANDWICH_MR1) are rejected, which makes initializeSDK
        // skip the manager on them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Logger.infoTagged("ApplovinInterstitialAdapter", "create Ad, Applivin, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, Runnable onComplete) {
        // When the manager is skipped, onComplete still runs, synchronously on the caller's
        // thread, so anyone waiting on it is released; a null onComplete is tolerated.
        if (!initialized && initSDK(application)) {
            // new Handler() binds to the calling thread's Looper, so the caller needs one; it goes
            // to the manager together with the inherited background handler.
            ApplovinInterstitialManager.getInstance().requestInitialize(application, backgroundHandler, new Handler(), onComplete);
        } else {
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    public static void updateGdprConsentGranted(boolean consent) {
        ApplovinInterstitialManager.getInstance().setGdprConsentGranted(consent);
    }

    @Override
    public NetworkManager.NetworkAd createAd(AdNetworkConfig config) {
        return new ApplovinInterstitialAd(config);
    }

    @Override
    public void setCacheConfig() {
        adConfig.setCacheConfig(3600, 4, 1);
    }

    @Override
    protected boolean isSdkReady() {
        return ApplovinInterstitialManager.getInstance().isSdkReady();
    }
    @Override
    public void load() {
        // With no placement ids the load fails at once with error 15 instead of reading index 0 of
        // an empty array.
        if (adConfig.getPlacementIds().length <= 0) {
            notifyLoadFailed(AdErrors.create(15));
        } else {
            ApplovinInterstitialManager.getInstance().registerLoad(adConfig.getPlacementIds()[0], this);
        }
    }
    @Override
    public void cancel() {
        super.cancel();
        // Unregisters under the same first placement id that load used.
        ApplovinInterstitialManager.getInstance().unregisterLoad(adConfig.getPlacementIds()[0], this);
    }
}
