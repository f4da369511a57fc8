// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * A native content ad.
 */
public final class NativeContentAd extends NativeAd {
    private final String advertiser;

    /**
     * Built directly here; the real class is abstract.
     */
    public NativeContentAd(String headline, String body, String callToAction, String advertiser, Image logo, List<Image> images) {
        super(headline, body, callToAction, logo, images);
        this.advertiser = advertiser;
    }

    public Image getLogo() {
        return getIconImage();
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
