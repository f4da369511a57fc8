// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.formats;

import android.net.Uri;

/**
 * What the native formats share: their images.
 */
public abstract class NativeAd {

    /** An image of a native ad, at its address. */
    public static final class Image {
        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
