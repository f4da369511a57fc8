/*
 * Loads one native banner ad through the Facebook audience SDK, either by a plain request or by
 * redeeming a bid won earlier in startBidding. startBidding checks the app id and the ad size,
 * then arms a bid timeout. A successful response is stored in bidResponse and given an expiry.
 * loadAd redeems and clears that response, and adListener closes the tracked request and delivers
 * the wrapped ad. timeoutTimer and bidResponse are shared between these callbacks and decide
 * whether late results still take effect.
 */
package net.vallara.ads.adadapter.FacebooknativeBannerAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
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

public class FacebooknativeBannerAdapter extends AcbAdapter implements AdEventListener {
    /**
     * Set in loadAd and cleared once wrapped; destroy only destroys it while it is still set.
     */
    private NativeBannerAd bannerAd;
    private String asyncRequestKey;
    private boolean isBidding = false;
    /**
     * Copied from the bid response in loadAd before that response is cleared, so onAdLoaded can
     * still stamp it as the eCPM.
     */
    private double bidPrice;
    /**
     * Valid from a successful bid until loadAd redeems it, the expiry task fires or destroy
     * reports it lost.
     */
    private FBAdBidResponse bidResponse;
    private ResultDispatcher resultDispatcher = new ResultDispatcher();

    private NativeAdListener adListener = new NativeAdListener() {

        @Override
        public void onMediaDownloaded(Ad ad) {
            // Native ad finished downloading all assets
        }

        @Override
        public void onError(Ad ad, AdError error) {

            // Closes the request opened in prepareRequestKey before reporting the SDK's message.
            AdRequestTracker.endRequest(asyncRequestKey);
            notifyLoadFailed(AdErrorFactory.vendorError("Facebook Native", error.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(Ad ad) {

            AdRequestTracker.endRequest(asyncRequestKey);

            if (AdLogger.isDebugEnabled()) {
                AdLogger.debug("FacebooknativeBannerAdapter", "onAdLoaded(), ad = " + ad);
            }

            // The field is also checked, since it is null after an earlier success; either null
            // case reports code 20.
            if (ad == null || bannerAd == null) {
                AdLogger.debug("FacebooknativeBannerAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
                notifyLoadFailed(AdErrorFactory.errorWithCode(20));
                return;
            }
            AdLogger.debug("FacebooknativeBannerAdapter", "onAdLoaded(), Load Success, Facebook!");

            // Unlike the native wrapper, this one also receives the context; it wraps the field
            // instance, not the callback argument.
            FacebookNativeBannerAd FacebookAd = new FacebookNativeBannerAd(context, adConfig, bannerAd);
            if (isBidding) {
                FacebookAd.setEcpm((float) bidPrice);
            }

            ArrayList adList = new ArrayList<>();
            adList.add(FacebookAd);
            // Cleared after wrapping, so destroy() leaves the delivered ad alone.
            bannerAd = null;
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

    public FacebooknativeBannerAdapter(Context context, AdAdapterConfig adConfig) {
        super(context, adConfig);
    }

    /**
     * Returns false only below API level ICE_CREAM_SANDWICH_MR1.
     */
    public static boolean initSDK(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AdLogger.error("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
            return false;
        }

        return true;
    }

    private void prepareRequestKey() {
        markLoadStart();
        // Opens the async tracking request; its key is kept for the listener or the bid-null path
        // in loadAd to close.
        asyncRequestKey = AdRequestTracker.startRequest("adapter_request_async", "vendor", "FACEBOOKBNATIVEBANNER");
    }

    @Override
    public void onAdapterEvent(AdEvent event) {
        // Bid results from startBidding reach the caller through this dispatcher's listener.
        resultDispatcher.setListener(event);
    }

    @Override
    public void setRequestConfig() {
        adConfig.setRequestLimits(3600, 100, 5, 30);
    }

    @Override
    public void loadAd() {

        // No placement id fails with code 15 before requirements are checked.
        if (adConfig.getPlacementIds().length <= 0) {
            AdLogger.error("Facebook Adapter onLoad() must have plamentId");
            notifyLoadFailed(AdErrorFactory.errorWithCode(15));
            return;
        }

        if (AdRequirementChecker.meetsRequirements(context, adConfig.getRequirements())) {
            try {

                isBidding = adConfig.isBiddingEnabled();
                AdapterContext adContext = new AdapterContext(context);
                // The first configured placement id is used here, even when the ad loads from a
                // bid.
                bannerAd = new NativeBannerAd(adContext, adConfig.getPlacementIds()[0]);
                bannerAd.setAdListener(adListener);
                prepareRequestKey();

                if (isBidding) {
                    // Tracking was already started, so it is closed here because no listener
                    // callback will follow.
                    if (bidResponse == null) {
                        AdRequestTracker.endRequest(asyncRequestKey);
                        notifyLoadFailed(AdErrorFactory.vendorError("FacebookBidNativeBanner", "facebook bid response is null"));
                        return;
                    }
                    bidPrice = bidResponse.getPrice();
                    // Reports the win and loads the payload with no cache flag, then clears the
                    // response so it cannot be redeemed twice or reported lost later.
                    bidResponse.notifyWin();
                    bannerAd.loadAdFromBid(bidResponse.getPayload());
                    bidResponse = null;
                    return;
                }
                // The non-bidding path uses the SDK's no-argument loadAd.
                bannerAd.loadAd();
                return;

            } catch (Exception e) {
                notifyLoadFailed(AdErrorFactory.errorWithMessage(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                return;
            }
        }

        // Reached only when the requirement check fails.
        notifyLoadFailed(AdErrorFactory.errorWithCode(14));
    }

    @Override
    public void destroy() {
        super.destroy();
        if (bannerAd != null) {
            bannerAd.destroy();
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
        // The app id is read from adAdapter/facebookbanner/appid; a missing id or an empty
        // placement list falls through to code 15.
        String appId = AdConfigReader.getString("", new String[]{"adAdapter", "facebookbanner", "appid"});
        if (!TextUtils.isEmpty(appId) && adConfig.getPlacementIds().length > 0) {
            AdAdapterConfig.AdSize adSize = adConfig.getAdSize();
            FBAdBidFormat fbAdBidFormat;
            // Only 300x250 and 320x50 are accepted, and both map to the NATIVE bid format. Any
            // other size, say 728x90, fails with code 16 before a timer is armed.
            if (adSize.getWidth() == 300 && adSize.getHeight() == 250) {
                fbAdBidFormat = FBAdBidFormat.NATIVE;
            } else if (adSize.getWidth() == 320 && adSize.getHeight() == 50) {
                fbAdBidFormat = FBAdBidFormat.NATIVE;
            } else {
                resultDispatcher.notifyBidFailed(this, AdErrorFactory.errorWithCode(16));
                return;
            }
            // An older timer is cancelled, so only this request can time out.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            timeoutTimer = new TimeoutTimer();
            timeoutTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Nulling the timer turns any later bid callback into a no-op.
                    timeoutTimer = null;
                    resultDispatcher.notifyBidFailed(FacebooknativeBannerAdapter.this, AdErrorFactory.errorWithCode(19));
                }
            }, getBidTimeout());
            FBAdBidRequest bidRequest = new FBAdBidRequest(context, appId, adConfig.getPlacementIds()[0], fbAdBidFormat);
            // Bound to the calling thread's looper, where the expiry task will run.
            final Handler handler = new Handler();
            bidRequest.getFBBid(new FBAdBidRequest.BidResponseCallback() {
                @Override
                public void handleBidResponse(FBAdBidResponse fbAdBidResponse) {
                    // The timeout has already reported failure, so this late response is dropped.
                    if (timeoutTimer == null) {
                        return;
                    }
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                    if (fbAdBidResponse.isSuccess()) {
                        bidResponse = fbAdBidResponse;
                        resultDispatcher.notifyBidSucceeded(FacebooknativeBannerAdapter.this, bidResponse.getPrice());
                        // Expiry timer read from adAdapter/facebookbidbanner/bidresponseexpiretime
                        // (default 1800000); if loadAd does not redeem the bid first, it reports a
                        // loss and clears it.
                        timeoutTimer = new TimeoutTimer();
                        timeoutTimer.scheduleOn(new Runnable() {
                            @Override
                            public void run() {
                                if (bidResponse != null) {
                                    bidResponse.notifyLoss();
                                    bidResponse = null;
                                }
                            }
                        }, handler, AdConfigReader.getInt(1800000, new String[]{"adAdapter", "facebookbidbanner", "bidresponseexpiretime"}));
                        return;
                    }
                    // A failed response is reported as a vendor failure, and bidResponse is left
                    // unchanged.
                    resultDispatcher.notifyBidFailed(FacebooknativeBannerAdapter.this, AdErrorFactory.vendorError(adConfig.getVendorName(), "bid Fail"));
                }
            });
            return;
        }
        resultDispatcher.notifyBidFailed(this, AdErrorFactory.errorWithCode(15));
    }

    @Override
    public double getBidPrice() {
        // -1 when no bid is held; otherwise the stored response's price.
        if (bidResponse == null) {
            return -1;
        }
        return bidResponse.getPrice();
    }
}
