/*
 * Wraps one Google native ad, either a content ad or an app-install ad, as an AdObject. The
 * constructor picks the ad and fixes a subtitle and an icon according to its type. The getters
 * then read the headline, body, call to action and images through the common NativeAd type. Image
 * URLs come out as strings, or as null when the image or its URI is missing.
 */
package net.vallara.ads.adadapter.DfpNativeAdapter;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.List;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.AdObject;

/**
 * A DFP native ad: a content ad or an app-install ad.
 */
public class DfpNativeAd extends AdObject {
    private final NativeAd ad;
    private final String subTitle;
    private final NativeAd.Image icon;

    public DfpNativeAd(AdNetworkConfig config, NativeContentAd contentAd, NativeAppInstallAd appInstallAd) {
        super(config);
        // The content ad wins when both ads are given. When contentAd is null, appInstallAd must
        // be non-null, or the constructor throws a NullPointerException.
        if (contentAd != null) {
            ad = contentAd;
            subTitle = contentAd.getAdvertiser();
            icon = contentAd.getLogo();
        } else {
            ad = appInstallAd;
            subTitle = appInstallAd.getStore();
            icon = appInstallAd.getIcon();
        }
    }

    private static String uriOf(NativeAd.Image image) {
        return image == null || image.getUri() == null ? null : image.getUri().toString();
    }

    private static String firstUriOf(List<NativeAd.Image> images) {
        // Only the first image is used, so a list of three gives the first image's URI, and a null
        // or empty list gives null.
        return images == null || images.isEmpty() ? null : uriOf(images.get(0));
    }

    @Override
    public String getTitle() {
        return ad.getHeadline();
    }

    @Override
    public String getSubTitle() {
        return subTitle;
    }

    @Override
    public String getBody() {
        return ad.getBody();
    }

    @Override
    public String getCallToAction() {
        return ad.getCallToAction();
    }

    @Override
    public String getIconUrl() {
        return uriOf(icon);
    }

    @Override
    public String getImageUrl() {
        return firstUriOf(ad.getImages());
    }
}
