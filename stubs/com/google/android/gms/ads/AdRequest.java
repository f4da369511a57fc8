// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * An ad request.
 */
public final class AdRequest {

    public static final class Builder {
        public Builder setContentUrl(String value) {
            return this;
        }

        public Builder addTestDevice(String value) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        /**
         * Drops all settings, unlike the SDK's builder.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
