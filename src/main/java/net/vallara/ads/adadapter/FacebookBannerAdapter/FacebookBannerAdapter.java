/*
 * Loads Facebook Audience Network banners, either directly by placement id or from a won Facebook
 * bid. requestBid fetches a bid under a timeout, stores the response and reports its price. load
 * then loads the AdView from that bid's payload, or calls loadAd when not bidding. adListener
 * wraps the loaded view in a FacebookBannerAd with the bid price when bidding. bidResponse is
 * shared by requestBid, load, getPrice, destroy and the expiry task, and whichever uses it first
 * clears it, so in bidding mode a successful requestBid must come before load.
 */
package net.vallara.ads.adadapter.FacebookBannerAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

import java.util.ArrayList;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdAdapterConfig;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdEventListener;
import net.vallara.ads.base.AdRequirementChecker;
import net.vallara.ads.base.AdResultReporter;
import net.vallara.ads.base.BiddingAdapter;
import net.vallara.ads.base.config.AdConfigReader;
import net.vallara.ads.base.tracking.AdRequestTracker;
import net.vallara.ads.common.task.DelayedTask;
import net.vallara.ads.common.utils.AdLogger;

public class FacebookBannerAdapter extends AcbAdapter implements BiddingAdapter {
    /**
     * Holds the view only from load until onAdLoaded hands it to FacebookBannerAd; clearing it
     * there keeps destroy from destroying a view the banner owns.
     */
    private AdView adView = null;
    /**
     * Copied from bidResponse in load because the response is cleared right after being used.
     */
    private double bidPrice;
    private String requestId;
    /**
     * Snapshot of config.isBidding taken in load and read by onAdLoaded.
     */
    private boolean bidding = false;
    /**
     * Set by a successful bid and cleared by load, the expiry task or destroy.
     */
    private FBAdBidResponse bidResponse;
    /**
     * Receives the listener from setEventListener and carries bid prices and bid failures to it.
     */
    private AdResultReporter reporter = new AdResultReporter();

    public FacebookBannerAdapter(Context appContext, AdAdapterConfig mediationInfo) {
        super(appContext, mediationInfo);
    }

    public static boolean initSDK(Context appContext) {
        // Returns false with a log line on Android releases older than ICE_CREAM_SANDWICH_MR1; no
        // SDK check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AdLogger.logError("Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
            return false;
        }

        return true;
    }

    private void prepareRequestId() {
        // Starts load timing and the tracker event that both listener callbacks end with
        // requestId.
        markLoadStart();
        requestId = AdRequestTracker.startEvent("adapter_request_async", "vendor", "FACEBOOKBIDBANNER");
    }

    private AdListener adListener = new AdListener() {
        public void onError(Ad ad, AdError adError) {
            AdRequestTracker.endEvent(requestId);
            AdLogger.warn(FacebookBannerAdapter.class.getName(), "adLoader onFailure : " + adError.getErrorMessage());
            notifyLoadFailed(AdErrorFactory.fromVendorMessage("Facebook Banner", adError.getErrorMessage()));
        }

        public void onAdLoaded(Ad ad) {
            AdRequestTracker.endEvent(requestId);
            // A success callback without an ad, or after the view was cleared, fails with code 20.
            if (adView == null || ad == null) {
                AdLogger.info("FacebookBannerAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
                notifyLoadFailed(AdErrorFactory.create(20));
            } else {
                AdLogger.info("FacebookBannerAdapter", "onAdLoaded(), Load Success, Facebook!");

                FacebookBannerAd bannerAd = new FacebookBannerAd(FacebookBannerAdapter.this.config, adView);
                // The price is narrowed to float only in bidding mode; for example a bid of 1.25
                // is set as 1.25f.
                if (bidding)
                    bannerAd.setBidPrice((float) bidPrice);

                ArrayList ads = new ArrayList<>();
                ads.add(bannerAd);
                // Cleared before notifying so that destroy cannot tear down the handed-off view.
                adView = null;
                notifyAdsLoaded(ads);
            }
        }

        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    };

    @Override
    public void setEventListener(AdEventListener listener) {
        reporter.setListener(listener);
    }

    @Override
    public void configure() {
        config.applyDefaultsWithTimeout(3600, 20, 5, 30);
    }

    @Override
    public void load() {
        // Holds the code for the shared failure call at the end; the size and SDK branches report
        // and return on their own.
        int error = 0;
        if (config.getPlacementIds().length < 1) {
            AdLogger.logError("FacebookBanner Adapter onLoad() must have PlacementId");
            error = 15;
        } else if (!AdRequirementChecker.isSatisfied(context, config.getRequirements())) {
            error = 14;
        } else {
            AdSize adSize;
            AdAdapterConfig.Size bannerSize = config.getBannerSize();
            // Only 300x250 and 320x50 are supported; any other size, such as 728x90, fails with
            // code 16.
            if (bannerSize.getWidth() == 300 && bannerSize.getHeight() == 250)
                adSize = AdSize.RECTANGLE_HEIGHT_250;
            else if (bannerSize.getWidth() == 320 && bannerSize.getHeight() == 50) {
                adSize = AdSize.BANNER_HEIGHT_50;
            } else {
                error = 16;
                notifyLoadFailed(AdErrorFactory.create(error));
                return;
            }

            try {
                bidding = config.isBidding();
                // With a stored bid, the view uses the bid's placement id; otherwise it uses the
                // first configured id, even in bidding mode when the check below then fails.
                adView = new AdView(context, bidding && bidResponse != null ? bidResponse.getPlacementId() : config.getPlacementIds()[0], adSize);

                adView.setAdListener(adListener);

                prepareRequestId();

                // In debug mode a non-empty second placement id is registered as a test device.
                if (AdLogger.isDebugging() && config.getPlacementIds().length > 1 && !TextUtils.isEmpty(config.getPlacementIds()[1])) {
                    AdSettings.addTestDevice(config.getPlacementIds()[1]);
                }

                // Bidding without a stored response ends the tracker event and fails; otherwise
                // the price is copied, the win is sent, the payload is loaded and the response is
                // cleared, so expiry and destroy send no loss for it and getPrice returns -1.
                if (bidding) {
                    if (bidResponse == null) {
                        AdRequestTracker.endEvent(requestId);
                        notifyLoadFailed(AdErrorFactory.fromVendorMessage("FacebookBidBanner", "facebook bid response is null"));
                        return;
                    }
                    bidPrice = bidResponse.getPrice();
                    bidResponse.notifyWin();
                    adView.loadAdFromBid(bidResponse.getPayload());
                    bidResponse = null;
                } else {
                    adView.loadAd();
                }
                return;
            } catch (Throwable e) {
                // Any Throwable from view creation or loading becomes code 9 with its stack trace.
                notifyLoadFailed(AdErrorFactory.createWithMessage(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                return;
            }

        }

        // Reached only for codes 15 and 14.
        notifyLoadFailed(AdErrorFactory.create(error));
    }

    @Override
    public void destroy() {
        super.destroy();

        // Destroys a view not yet handed off and sends a loss for a bid that load never used.
        if (adView != null) {
            adView.destroy();
            adView.setAdListener(null);
            adView = null;
        }
        if (bidResponse != null) {
            bidResponse.notifyLoss();
            bidResponse = null;
        }
    }

    @Override
    public void requestBid() {
        markBidStart();

        // The bid app id comes from the adAdapter/facebookbanner/appid config path with an empty
        // default; a missing app id or placement fails with code 15.
        String facebookBannerBidAppPlacementID = AdConfigReader.getString("", new String[]{"adAdapter", "facebookbanner", "appid"});
        if (TextUtils.isEmpty(facebookBannerBidAppPlacementID) || config.getPlacementIds().length <= 0) {
            reporter.reportBidFailure(this, AdErrorFactory.create(15));
            return;
        }

        FBAdBidFormat bidFormat;
        AdAdapterConfig.Size bannerSize = config.getBannerSize();
        // Uses the same size mapping as load, failing with code 16.
        if (bannerSize.getWidth() == 300 && bannerSize.getHeight() == 250)
            bidFormat = FBAdBidFormat.BANNER_HEIGHT_250;
        else if (bannerSize.getWidth() == 320 && bannerSize.getHeight() == 50) {
            bidFormat = FBAdBidFormat.BANNER_HEIGHT_50;
        } else {
            reporter.reportBidFailure(this, AdErrorFactory.create(16));
            return;
        }

        // Cancelling any earlier timer leaves one pending timeout; when it fires it nulls bidTimer
        // and reports code 19.
        if (bidTimer != null) {
            bidTimer.cancel();
        }
        bidTimer = new DelayedTask();
        bidTimer.runAfter(new Runnable() {
            @Override
            public void run() {
                bidTimer = null;
                reporter.reportBidFailure(FacebookBannerAdapter.this,
                        AdErrorFactory.create(19));
            }
        }, getBidTimeout());

        FBAdBidRequest request = new FBAdBidRequest(context, facebookBannerBidAppPlacementID, config.getPlacementIds()[0], bidFormat);
        // Bound to the looper of the thread calling requestBid; the expiry task runs on it.
        final Handler handler = new Handler();
        request.getFBBid(new FBAdBidRequest.BidResponseCallback() {
            @Override
            public void handleBidResponse(FBAdBidResponse fbAdBidResponse) {
                // A null timer means the timeout already reported failure, so a late response is
                // dropped.
                if (bidTimer == null) {
                    return;
                }
                bidTimer.cancel();
                bidTimer = null;
                if (!fbAdBidResponse.isSuccess()) {
                    reporter.reportBidFailure(FacebookBannerAdapter.this,
                            AdErrorFactory.fromVendorMessage(config.getVendorName(), "bid Fail"));
                    return;
                }

                // The stored response is what getPrice and a later bidding load read.
                bidResponse = fbAdBidResponse;
                reporter.reportBidPrice(FacebookBannerAdapter.this, bidResponse.getPrice());

                // The unused bid response expires after the configured time
                bidTimer = new DelayedTask();
                // The delay comes from adAdapter/facebookbidbanner/bidresponseexpiretime,
                // defaulting to 1800000.
                bidTimer.runOnHandlerAfter(new Runnable() {
                    @Override
                    public void run() {
                        // A bid still unused at expiry gets a loss notice and is dropped, so a
                        // later bidding load fails with a null response.
                        if (bidResponse != null) {
                            bidResponse.notifyLoss();
                            bidResponse = null;
                        }
                    }
                }, handler, AdConfigReader.getInt(1800000, new String[]{"adAdapter", "facebookbidbanner", "bidresponseexpiretime"}));
            }
        });
    }

    @Override
    public double getPrice() {
        // Returns -1 when no bid is stored: before a successful bid, after load uses it, or after
        // expiry or destroy.
        return bidResponse == null ? -1 : bidResponse.getPrice();
    }
}
