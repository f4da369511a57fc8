// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad request; keeps what the builder was handed so a test can read it.
 */
public final class AdRequest {
    private final String cArgument;
    private final String bArgument;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        this.cArgument = builder.cArgument;
        this.bArgument = builder.bArgument;
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    /** The string last handed to {@link Builder#c(String)}, or null. */
    public String getCArgument() {
        return cArgument;
    }

    /** The string last handed to {@link Builder#b(String)}, or null. */
    public String getBArgument() {
        return bArgument;
    }

    /** The bundle handed in for the given adapter class, or null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static final class Builder {
        private String cArgument;
        private String bArgument;
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder c(String value) {
            cArgument = value;
            return this;
        }

        public Builder b(String value) {
            bArgument = value;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
