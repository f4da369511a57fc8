package net.vallara.ads.common.util;

import android.content.Context;

/**
 * The app's prefix for the names of its stores.
 */
public class AppPrefixes {
    /**
     * E.g. package "com.example.app" gives the store "com.example.app_ge_launch_info".
     */
    public static String getPrefix(Context context) {
        return context.getPackageName();
    }
}
