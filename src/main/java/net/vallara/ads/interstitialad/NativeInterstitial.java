package net.vallara.ads.interstitialad;

import android.content.Context;
import android.content.Intent;

import net.vallara.ads.base.AdObject;
import net.vallara.ads.base.FullAdActivity;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.common.util.AppContext;

/**
 * A native ad shown as an interstitial.
 */
public class NativeInterstitial {

    public static class UI {
        /**
         * The look of a native interstitial, by placement and vendor.
         */
        public static class Config {
        }
    }

    public static class NativeInterstitialAd extends QuietAd {
        private final String placementName;
        private final AdObject adObject;

        /**
         * The vendor item is taken from adObject, so adObject must not be null.
         */
        public NativeInterstitialAd(String placementName, AdObject adObject) {
            super(adObject.getVendorItem());
            this.placementName = placementName;
            this.adObject = adObject;
        }

        @Override
        public String getPlacementName() {
            return placementName;
        }

        /**
         * Shows the native ad full screen, in FullAdActivity; its shows, clicks and close are this ad's.
         */
        @Override
        public void showAd() {
            // Set before the activity starts, so the show, click and close callbacks are already
            // routed to this ad.
            adObject.setListener(new AdObject.Listener() {
                @Override
                public void onShown(AdObject ad) {
                    notifyAdDisplayed();
                }

                @Override
                public void onClicked(AdObject ad) {
                    notifyAdClicked();
                }

                @Override
                public void onClosed(AdObject ad) {
                    notifyAdClosed();
                }
            });
            // The ad is passed through a static field, not the intent, so only one ad can be
            // pending at a time.
            FullAdActivity.pendingAd = adObject;
            Context context = AppContext.getContext();
            // AppContext's context need not be an activity, and starting an activity from a
            // non-activity context requires NEW_TASK.
            context.startActivity(new Intent(context, FullAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        @Override
        public boolean isInvalid() {
            // Invalid if either the wrapper or the native ad it holds is invalid.
            return super.isInvalid() || adObject.isInvalid();
        }

        @Override
        public void release() {
            super.release();
            // The wrapper owns the native ad, so releasing one releases both.
            adObject.release();
        }
    }
}
