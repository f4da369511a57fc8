// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * A native app-install ad; its texts are filled by the stand-in's AdLoader from the request.
 */
public final class NativeAppInstallAd extends NativeAd {
    private final String headline;
    private final Image icon;
    private final List<Image> images;
    private final String body;
    private final String callToAction;
    private final String store;

    public NativeAppInstallAd(String headline, String body, String callToAction, String store, Image icon, List<Image> images) {
        this.icon = icon;
        this.images = images;
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.store = store;
    }

    public Image getIcon() {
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

    public String getStore() {
        return store;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
