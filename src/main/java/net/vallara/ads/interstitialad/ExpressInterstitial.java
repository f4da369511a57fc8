/*
 * Adapts an already loaded ExpressAd to the QuietAd type for interstitial use. The wrapper takes
 * its vendor item from the express ad and reports the placement name it was given. Releasing the
 * wrapper also releases the express ad.
 */
package net.vallara.ads.interstitialad;

import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.QuietAd;

/**
 * An express ad of interstitial size shown as an interstitial.
 */
public class ExpressInterstitial {

    public static class ExpressInterstitialAd extends QuietAd {
        private final String placementName;
        private final ExpressAd expressAd;

        public ExpressInterstitialAd(String placementName, ExpressAd expressAd) {
            // expressAd must be non-null, because its vendor item is read in the super call before
            // any field is set.
            super(expressAd.getVendorItem());
            this.placementName = placementName;
            this.expressAd = expressAd;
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
            // The base release runs first, and the wrapped express ad is released after it.
            super.release();
            expressAd.release();
        }
    }
}
