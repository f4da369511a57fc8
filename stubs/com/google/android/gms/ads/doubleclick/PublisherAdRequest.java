// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

/**
 * A publisher ad request; it keeps the content url handed to the builder's {@code setContentUrl(String)}.
 */
public final class PublisherAdRequest {
    private final String contentUrl;

    private PublisherAdRequest(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public static final class Builder {
        private String contentUrl;

        public Builder setContentUrl(String value) {
            contentUrl = value;
            return this;
        }

        /**
         * Ignored here; the real builder requests test ads for this device.
         */
        public Builder addTestDevice(String value) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(contentUrl);
        }
    }
}
