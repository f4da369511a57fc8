// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A publisher ad request; keeps what the builder was handed so a test can read it.
 */
public final class PublisherAdRequest {
    private final String bArgument;
    private final List<String> aArguments;
    private final Map<Class<?>, Bundle> networkExtras;

    private PublisherAdRequest(Builder builder) {
        this.bArgument = builder.bArgument;
        this.aArguments = Collections.unmodifiableList(new ArrayList<>(builder.aArguments));
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    /** The string last handed to {@link Builder#b(String)}, or null. */
    public String getBArgument() {
        return bArgument;
    }

    /** Every string handed to {@link Builder#a(String)}, in order. */
    public List<String> getAArguments() {
        return aArguments;
    }

    /** The bundle handed in for the given adapter class, or null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static final class Builder {
        private String bArgument;
        private final List<String> aArguments = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder b(String value) {
            bArgument = value;
            return this;
        }

        public Builder a(String value) {
            aArguments.add(value);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
