// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * A native app-install ad.
 */
public final class NativeAppInstallAd extends NativeAd {
    private final String store;

    /**
     * Built directly here; the real class is abstract.
     */
    public NativeAppInstallAd(String headline, String body, String callToAction, String store, Image icon, List<Image> images) {
        super(headline, body, callToAction, icon, images);
        this.store = store;
    }

    public Image getIcon() {
        return getIconImage();
    }

    public String getStore() {
        return store;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
