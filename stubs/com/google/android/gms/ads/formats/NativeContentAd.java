// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * A native content ad; its texts are filled by the stand-in's AdLoader from the request.
 */
public final class NativeContentAd extends NativeAd {
    private final String headline;
    private final Image icon;
    private final List<Image> images;
    private final String body;
    private final String callToAction;
    private final String advertiser;

    public NativeContentAd(String headline, String body, String callToAction, String advertiser, Image icon, List<Image> images) {
        this.icon = icon;
        this.images = images;
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
    }

    public Image getLogo() {
        return icon;
    }

    public List<Image> getImages() {
        return images;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
