/*
 * Loads an interstitial from Google's publisher ad network and hands it to the ad framework as a
 * DfpInterstitialAd. onLoad checks that a placement id exists, then posts all SDK work to the
 * inherited handler. That work creates the ad, attaches a load listener, builds a request with
 * consent, content URL and debug test-device options, and calls loadAd. Load callbacks are posted
 * back onto the handler. On success the ad is wrapped, detached from this adapter and passed on
 * through notifyAdLoaded. cancel also goes through the handler, so it runs in order with any
 * queued load work.
 */
package net.vallara.ads.adadapter.DfpInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AppCore;
import net.vallara.ads.adadapter.google.GoogleAdInitializer;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.common.util.Logger;

public class DfpInterstitialAdapter extends AdAdapter {
    private static final String logTag = DfpInterstitialAdapter.class.getSimpleName();
    private PublisherInterstitialAd publisherInterstitialAd;

    public DfpInterstitialAdapter(Context context, AdNetworkConfig config) {
        super(context, config);

    }

    /**
     * Returns false on API levels below 14, or when the publisher ad classes cannot be loaded at
     * run time.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Logger.error("Failed to Create Ad, The Android version wasn't supported! DFPBanner support version is 14" );
            return false;
        }
        try {
            // Referencing the class literals forces these classes to load, so an SDK missing from
            // the build shows up as a linkage Error caught below instead of failing later.
            PublisherInterstitialAd.class.getName();
            PublisherAdRequest.class.getName();
        } catch (Error error) {
            return false;
        }

        return true;
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        // Initialization is shared with the other Google adapters; handler is the inherited
        // handler that runs the callback.
        GoogleAdInitializer.initialize(application, runnable, handler);
    }

    @Override
    protected boolean isSdkReady() {
        return GoogleAdInitializer.isReady();
    }


    @Override
    public void setCacheConfig() {
        config.setCacheLimits(3600, 100, 5);
    }


    @Override
    public void onLoad() {

        // With no placement id the load fails at once with error code 15 and no request is made.
        if (config.getPlacementIds().length <= 0) {
            Logger.errorTagged(logTag, getClass().getSimpleName() + " Adapter onLoad() must have plamentId");
            notifyAdLoadFailed(AdErrors.create(15));
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                publisherInterstitialAd = new PublisherInterstitialAd(context);
                // Only the first placement id is used as the ad unit; the second one has another
                // use in debug builds, shown below.
                publisherInterstitialAd.setAdUnitId(config.getPlacementIds()[0]);

                publisherInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(final int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Failures are posted onto the handler so listeners are notified on the
                        // same thread as the other load steps.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DfpInterstitialAdapter.this.notifyAdLoadFailed(AdErrors.fromNetworkError(config.getVendorName(), errorCode));
                            }
                        });
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // cancel may have cleared the field before this posted runnable
                                // runs, so a missing ad is reported as a failure rather than
                                // dereferenced.
                                if (publisherInterstitialAd == null) {
                                    notifyAdLoadFailed(AdErrors.create(0, "publisherInterstitialAd is null"));
                                    return;
                                }

                                List<QuietAd> list = new ArrayList<>();
                                list.add(new DfpInterstitialAd(config, publisherInterstitialAd));
                                // Ownership passes to the wrapper: clearing the listener and the
                                // field keeps later callbacks and cancel from touching the ad once
                                // it has been handed off.
                                publisherInterstitialAd.setAdListener(null);
                                publisherInterstitialAd = null;
                                notifyAdLoaded(list);

                            }
                        });
                    }
                });

                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                // Without GDPR consent, the AdMob network extras carry "npa" set to "1", which
                // asks for non-personalized ads.
                if (!AppCore.getInstance().hasGdprConsent()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                }

                // Request info, when present, is sent as the content URL for targeting.
                if (!TextUtils.isEmpty(config.getRequestInfo())) {
                    builder.setContentUrl(config.getRequestInfo());
                }
                // In debug builds only, a non-empty second placement id is treated as a test
                // device id and added along with a fixed one.
                if (Logger.checkDebugBuild()) {
                    if (config.getPlacementIds().length > 1) {
                        String device = config.getPlacementIds()[1];
                        if (!TextUtils.isEmpty(device)) {
                            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice(device);
                        }
                    }

                }

                // Both exceptions and Errors thrown synchronously by loadAd are reported as error
                // code 9 with the throwable's text.
                try {
                    publisherInterstitialAd.loadAd(builder.build());
                } catch (Exception | Error error) {
                    notifyAdLoadFailed(AdErrors.create(9, error.toString()));
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Clearing is posted rather than done at once, so it runs after any load runnable already
        // queued on the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (publisherInterstitialAd != null) {
                    publisherInterstitialAd.setAdListener(null);
                    publisherInterstitialAd = null;
                }
            }
        });

        super.cancel();
    }
}
