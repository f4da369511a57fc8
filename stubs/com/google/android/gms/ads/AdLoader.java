// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.internal.LoadCheck;

import java.util.Collections;
import java.util.List;

/**
 * Loads one native ad per request and hands it to the native listener registered on the builder:
 * an app-install ad when one was registered, else a content ad. Failures go to the AdListener.
 * Everything is answered on the main looper.
 */
public final class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.adUnitId = builder.adUnitId;
        this.appInstallListener = builder.appInstallListener;
        this.contentListener = builder.contentListener;
        this.adListener = builder.adListener;
    }

    /**
     * This stub requests nothing from the network. It builds a fixed ad from the ad unit id and
     * the request's content URL, unlike the SDK, which asks its ad server for an ad.
     */
    public void loadAd(final PublisherAdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int result = LoadCheck.check(context, adUnitId);
                if (result == LoadCheck.OK && appInstallListener == null && contentListener == null) {
                    // No native format asked for: nothing could be delivered.
                    result = LoadCheck.ERROR_INVALID_REQUEST;
                }
                if (result != LoadCheck.OK) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(result);
                    }
                    return;
                }
                String body = contentUrl(request);
                String site = host(body);
                Uri base = Uri.parse("https://ads.invalid/").buildUpon().appendPath(adUnitId).build();
                NativeAd.Image icon = new NativeAd.Image(base.buildUpon().appendPath("icon.png").build());
                List<NativeAd.Image> images = Collections.singletonList(
                        new NativeAd.Image(base.buildUpon().appendPath("image.png").build()));
                // This stub always delivers an app-install ad when that listener is set, unlike
                // the SDK, where the format delivered depends on the ad served.
                if (appInstallListener != null) {
                    appInstallListener.onAppInstallAdLoaded(
                            new NativeAppInstallAd(adUnitId, body, "Install", site, icon, images));
                } else {
                    contentListener.onContentAdLoaded(
                            new NativeContentAd(adUnitId, body, "Open", site, icon, images));
                }
            }
        });
    }

    private static String contentUrl(PublisherAdRequest request) {
        if (request == null || request.getContentUrl() == null) {
            return "";
        }
        return request.getContentUrl();
    }

    private static String host(String url) {
        if (url.isEmpty()) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        return host != null ? host : "";
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are ignored in this stub, unlike the SDK, which applies them to the ads it
         * loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
