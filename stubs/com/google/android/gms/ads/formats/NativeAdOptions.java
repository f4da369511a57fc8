// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

/**
 * Options of a native ad request; keeps what the builder was handed.
 */
public final class NativeAdOptions {
    private final boolean booleanB;
    private final int intA;
    private final int intB;
    private final VideoOptions videoOptions;

    private NativeAdOptions(Builder builder) {
        this.booleanB = builder.booleanB;
        this.intA = builder.intA;
        this.intB = builder.intB;
        this.videoOptions = builder.videoOptions;
    }

    /** The value last handed to {@link Builder#b(boolean)}. */
    public boolean getBooleanB() {
        return booleanB;
    }

    /** The value last handed to {@link Builder#a(int)}. */
    public int getIntA() {
        return intA;
    }

    /** The value last handed to {@link Builder#b(int)}. */
    public int getIntB() {
        return intB;
    }

    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    public static final class Builder {
        private boolean booleanB;
        private int intA;
        private int intB;
        private VideoOptions videoOptions;

        public Builder b(boolean value) {
            booleanB = value;
            return this;
        }

        public Builder a(int value) {
            intA = value;
            return this;
        }

        public Builder b(int value) {
            intB = value;
            return this;
        }

        public Builder setVideoOptions(VideoOptions options) {
            videoOptions = options;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
