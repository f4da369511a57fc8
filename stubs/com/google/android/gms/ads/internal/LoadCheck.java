// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.android.gms.ads.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Shared by the stand-in's loaders: decides from the input whether a load fails, and with which code.
 */
public final class LoadCheck {
    /** The load can go ahead. */
    public static final int OK = -1;
    /** The request is invalid (e.g. no ad unit id). */
    public static final int ERROR_INVALID_REQUEST = 1;
    /** The device has no network. */
    public static final int ERROR_NETWORK = 2;

    private LoadCheck() {
    }

    /**
     * Returns {@link #OK}, {@link #ERROR_INVALID_REQUEST} or {@link #ERROR_NETWORK}.
     */
    public static int check(Context context, String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return ERROR_INVALID_REQUEST;
        }
        if (!hasNetwork(context)) {
            return ERROR_NETWORK;
        }
        // Never gives no-fill (3) or internal error (0), which the real SDK also reports.
        return OK;
    }

    private static boolean hasNetwork(Context context) {
        if (context == null) {
            return false;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
