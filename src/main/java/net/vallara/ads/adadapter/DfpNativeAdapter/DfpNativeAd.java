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
    private final String title;
    private final String subTitle;
    private final String body;
    private final String callToAction;
    private final String iconUrl;
    private final String imageUrl;

    public DfpNativeAd(AdNetworkConfig config, NativeContentAd contentAd, NativeAppInstallAd appInstallAd) {
        super(config);
        if (contentAd != null) {
            title = contentAd.getHeadline();
            subTitle = contentAd.getAdvertiser();
            body = contentAd.getBody();
            callToAction = contentAd.getCallToAction();
            iconUrl = uriOf(contentAd.getLogo());
            imageUrl = firstUriOf(contentAd.getImages());
        } else {
            title = appInstallAd.getHeadline();
            subTitle = appInstallAd.getStore();
            body = appInstallAd.getBody();
            callToAction = appInstallAd.getCallToAction();
            iconUrl = uriOf(appInstallAd.getIcon());
            imageUrl = firstUriOf(appInstallAd.getImages());
        }
    }

    private static String uriOf(NativeAd.Image image) {
        return image == null || image.getUri() == null ? null : image.getUri().toString();
    }

    private static String firstUriOf(List<NativeAd.Image> images) {
        return images == null || images.isEmpty() ? null : uriOf(images.get(0));
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubTitle() {
        return subTitle;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getCallToAction() {
        return callToAction;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }
}
