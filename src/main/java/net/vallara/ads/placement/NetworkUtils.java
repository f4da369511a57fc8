/*
 * Static network and ad-list helpers. Network lookups swallow any failure and return null, which
 * callers read as no network, and a network that is still connecting counts as online. containsAd
 * matches by equals and treats a null list or null ad as not found.
 */
package net.vallara.ads.placement;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.AppContext;

import java.util.List;

public class NetworkUtils {
    public static boolean isNetworkOnline() {
        NetworkInfo networkInfo = getCurrentNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    public static NetworkInfo getCurrentNetworkInfo() {
        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = manager.getActiveNetworkInfo();
        } catch (Throwable e) {
        }

        return networkInfo;
    }

    /**
     * Linear scan that uses whatever Ad.equals defines as equality.
     */
    public static boolean containsAd(List<Ad> adList, Ad ad) {
        if (adList == null || ad == null) {
            return false;
        }

        for (Ad tmp : adList) {
            if (tmp.equals(ad)) {
                return true;
            }
        }
        return false;
    }
}
