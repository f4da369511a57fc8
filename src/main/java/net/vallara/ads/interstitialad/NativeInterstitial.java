package net.vallara.ads.interstitialad;

import net.vallara.ads.base.AdObject;
import net.vallara.ads.base.QuietAd;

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

        public NativeInterstitialAd(String placementName, AdObject adObject) {
            super(adObject.getVendorItem());
            this.placementName = placementName;
            this.adObject = adObject;
        }

        @Override
        public String getPlacementName() {
            return placementName;
        }

        @Override
        public void showAd() {
        }

        @Override
        public void release() {
            super.release();
            adObject.release();
        }
    }
}
