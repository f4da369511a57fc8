/*
 * Loads one native ad through the Facebook audience SDK, either by a plain placement request or by
 * redeeming a bid fetched earlier. startBidding requests a bid and arms a timeout. On success it
 * keeps the response in bidResponse, reports its price and arms an expiry. loadAd then redeems
 * that response with notifyWin and loadAdFromBid, and clears it. Results come back asynchronously
 * through adListener, which closes the tracked request and hands one wrapped ad to
 * notifyAdsLoaded. The shared fields timeoutTimer and bidResponse decide whether a late bid
 * callback or an expiry task still has any effect.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

import java.util.ArrayList;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdEvent;
import net.vallara.ads.base.AdEventListener;
import net.vallara.ads.base.ResultDispatcher;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdAdapterConfig;
import net.vallara.ads.base.AdRequirementChecker;
import net.vallara.ads.base.config.AdConfigReader;
import net.vallara.ads.base.tracking.AdRequestTracker;
import net.vallara.ads.common.log.AdLogger;
import net.vallara.ads.common.timer.TimeoutTimer;

public class FacebookNativeAdapter extends AcbAdapter implements AdEventListener {
    private String logTag = "AcbLog.FacebookAdapter";
    private NativeAd nativeAd;

    /**
     * Read from the config on each load; decides whether onAdLoaded stamps the wrapped ad with
     * bidPrice as its eCPM.
     */
    private boolean isBidding = false;
    /**
     * Copied from bidResponse in loadAd before that response is cleared, so onAdLoaded still has
     * the price once bidResponse is null.
     */
    private double bidPrice;
    /**
     * Held from a successful bid until loadAd redeems it, the expiry task fires or destroy runs;
     * each of those clears it, and getBidPrice returns -1 while it is null.
     */
    private FBAdBidResponse bidResponse;

    /**
     * Key returned by AdRequestTracker.startRequest; after prepareRequestKey it is closed once,
     * either on the bid-null path in loadAd or in onError/onAdLoaded.
     */
    private String asyncRequestKey;
    private NativeAdListener adListener = new NativeAdListener() {

        @Override
        public void onMediaDownloaded(Ad ad) {
            // Native ad finished downloading all assets
        }

        @Override
        public void onError(Ad ad, AdError error) {

            // Closes the tracked request before reporting the SDK's error message as a vendor
            // failure.
            AdRequestTracker.endRequest(asyncRequestKey);
            notifyLoadFailed(AdErrorFactory.vendorError("Facebook Native", error.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(Ad ad) {

            AdRequestTracker.endRequest(asyncRequestKey);

            if (AdLogger.isDebugEnabled()) {
                AdLogger.debug(logTag, "onAdLoaded(), ad = " + ad);
            }

            // A null ad is reported as a failure with code 20 instead of being wrapped.
            if (ad == null) {
                AdLogger.debug(logTag, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                notifyLoadFailed(AdErrorFactory.errorWithCode(20));
                return;
            }
            AdLogger.debug(logTag, "onAdLoaded(), Load Success, Facebook!");

            // Wraps the field nativeAd created in loadAd, not the callback's ad argument.
            FacebookNativeAd FacebookAd = new FacebookNativeAd(adConfig, nativeAd);
            if (isBidding) {
                FacebookAd.setEcpm((float) bidPrice);
            }

            ArrayList adList = new ArrayList<>();
            adList.add(FacebookAd);
            // Dropping the reference after wrapping keeps destroy() from destroying an ad the
            // wrapper now holds.
            nativeAd = null;
            notifyAdsLoaded(adList);
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Native ad clicked
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Native ad impression
        }
    };


    private ResultDispatcher resultDispatcher = new ResultDispatcher();

    public FacebookNativeAdapter(Context context, AdAdapterConfig adConfig) {
        super(context, adConfig);
    }

    /**
     * Returns false only below API level ICE_CREAM_SANDWICH_MR1; every later version passes.
     */
    public static boolean initSDK(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AdLogger.error("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
            return false;
        }

        return true;
    }

    /**
     * Marks the load start and opens an async tracking request tagged with this vendor; the
     * listener closes it by the stored key.
     */
    private void prepareRequestKey() {
        markLoadStart();
        asyncRequestKey = AdRequestTracker.startRequest("adapter_request_async", "vendor", "FACEBOOKNATIVE");
    }

    @Override
    public void onAdapterEvent(AdEvent event) {
        // Installs the event as the dispatcher's listener; bid results from startBidding reach the
        // caller through this dispatcher.
        resultDispatcher.setListener(event);
    }

    @Override
    public void setRequestConfig() {
        adConfig.setRequestLimits(3600, 100, 5, 30);
    }

    @Override
    public void loadAd() {

        // An empty placement list fails at once with code 15, before any SDK object is made.
        if (adConfig.getPlacementIds().length <= 0) {
            AdLogger.error("Facebook Adapter onLoad() must have plamentId");
            notifyLoadFailed(AdErrorFactory.errorWithCode(15));
            return;
        }

        // If requirements are not met, the try block is skipped and control falls through to the
        // code-14 failure at the end.
        if (AdRequirementChecker.meetsRequirements(context, adConfig.getRequirements())) {
            try {

                isBidding = adConfig.isBiddingEnabled();
                AdapterContext adContext = new AdapterContext(context);
                // With bidding on and a stored response, the bid's own placement id is used,
                // otherwise the first configured one. For example, with bidding on but bidResponse
                // null, placementIds[0] is used and the load then fails a few lines below.
                nativeAd = new NativeAd(adContext, isBidding && bidResponse != null ? bidResponse.getPlacementId() : adConfig.getPlacementIds()[0]);
                nativeAd.setAdListener(adListener);
                boolean cacheImages = adConfig.shouldCacheImages();
                boolean cacheVideos = adConfig.shouldCacheVideos();
                //如果是打开调试开关，并且配置表中存在第二个参数，那么第二个参数就是测试设备的token
                prepareRequestKey();

                // The length check comes first, so a config with a single id never reads index 1.
                if (AdLogger.isDebugEnabled() && adConfig.getPlacementIds().length > 1 && !TextUtils.isEmpty(adConfig.getPlacementIds()[1])) {
                    AdSettings.addTestDevice(adConfig.getPlacementIds()[1]);
                }

                if (isBidding) {
                    // The tracking request is already open, so it is ended here by hand, because
                    // no listener callback will follow this failure.
                    if (bidResponse == null) {
                        AdRequestTracker.endRequest(asyncRequestKey);
                        notifyLoadFailed(AdErrorFactory.vendorError("FacebookBidNative", "facebook bid response is null"));
                        return;
                    }
                    bidPrice = bidResponse.getPrice();
                    // The win is reported before the payload loads. Nulling the response
                    // afterwards means it cannot be redeemed twice or reported lost by destroy or
                    // the expiry task.
                    bidResponse.notifyWin();
                    // Either cache flag selects MediaCacheFlag.ALL; only when both are off is
                    // nothing precached.
                    if (cacheImages || cacheVideos) {
                        nativeAd.loadAdFromBid(bidResponse.getPayload(), NativeAdBase.MediaCacheFlag.ALL);
                    } else {
                        nativeAd.loadAdFromBid(bidResponse.getPayload(), NativeAdBase.MediaCacheFlag.NONE);
                    }
                    bidResponse = null;
                    return;
                }
                if (cacheImages || cacheVideos) {
                    nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
                } else {
                    nativeAd.loadAd(NativeAdBase.MediaCacheFlag.NONE);
                }
                return;

            } catch (Throwable e) {
                notifyLoadFailed(AdErrorFactory.errorWithMessage(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                return;
            }
        }

        notifyLoadFailed(AdErrorFactory.errorWithCode(14));
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only a pending or undelivered ad is destroyed, because the field is nulled once
        // onAdLoaded wraps it.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // A bid that was never redeemed is reported as a loss and dropped.
        if (bidResponse != null) {
            bidResponse.notifyLoss();
            bidResponse = null;
        }
    }


    @Override
    public void startBidding() {
        markBidStart();
        // Needs an app id from config under adAdapter/facebooknative/appid and at least one
        // placement id; without both it fails with code 15 at the end.
        String appId = AdConfigReader.getString("", new String[]{"adAdapter", "facebooknative", "appid"});
        if (!TextUtils.isEmpty(appId) && adConfig.getPlacementIds().length > 0) {
            // Any earlier timer is cancelled, so only the newest bid request can time out.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            timeoutTimer = new TimeoutTimer();
            // Created on the calling thread, so the expiry task later runs on that thread's
            // looper.
            final Handler handler = new Handler();
            timeoutTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Nulling the timer is what makes a late bid callback return without effect.
                    timeoutTimer = null;
                    resultDispatcher.notifyBidFailed(FacebookNativeAdapter.this, AdErrorFactory.errorWithCode(19));
                }
            }, getBidTimeout());
            FBAdBidRequest bidRequest = new FBAdBidRequest(context, appId, adConfig.getPlacementIds()[0], FBAdBidFormat.NATIVE);
            bidRequest.getFBBid(new FBAdBidRequest.BidResponseCallback() {
                @Override
                public void handleBidResponse(FBAdBidResponse fbAdBidResponse) {
                    // A null timer means the timeout already fired and reported failure, so the
                    // late response is ignored.
                    if (timeoutTimer == null) {
                        return;
                    }
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                    if (fbAdBidResponse.isSuccess()) {
                        bidResponse = fbAdBidResponse;
                        resultDispatcher.notifyBidSucceeded(FacebookNativeAdapter.this, bidResponse.getPrice());
                        // timeoutTimer is reused as an expiry timer. If no loadAd redeems the bid
                        // within the configured time (default 1800000), the response is reported
                        // lost and cleared.
                        timeoutTimer = new TimeoutTimer();
                        timeoutTimer.scheduleOn(new Runnable() {
                            @Override
                            public void run() {
                                if (bidResponse != null) {
                                    bidResponse.notifyLoss();
                                    bidResponse = null;
                                }
                            }
                        }, handler, AdConfigReader.getInt(1800000, new String[]{"adAdapter", "facebookbidnative", "bidresponseexpiretime"}));
                        return;
                    }
                    // An unsuccessful response is reported as a vendor failure and bidResponse is
                    // left as it was.
                    resultDispatcher.notifyBidFailed(FacebookNativeAdapter.this, AdErrorFactory.vendorError(adConfig.getVendorName(), "bid Fail"));
                }
            });
            return;
        }
        resultDispatcher.notifyBidFailed(this, AdErrorFactory.errorWithCode(15));
    }

    @Override
    public double getBidPrice() {
        // -1 means no bid is held; otherwise the stored response's price is returned.
        if (bidResponse == null) {
            return -1;
        }
        return bidResponse.getPrice();
    }
}
