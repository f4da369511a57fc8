// Stand-in for the Facebook SDK (com.facebook): a plain replacement for a vendor service that can't be had here.
package com.facebook;

import android.content.Context;

/**
 * Keeps the context it was initialized with.
 */
public final class FacebookSdk {

    /** Context last handed to {@link #sdkInitialize(Context)}; null before. */
    public static volatile Context initializedContext;
    /** Number of calls to {@link #sdkInitialize(Context)}. */
    public static volatile int initializeCount;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initializedContext = context;
        initializeCount++;
    }
}
