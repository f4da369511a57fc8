package net.vallara.ads.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Map;

import net.vallara.ads.common.util.MapValueReader;

/**
 * Checks the requirements a network item's config sets for its ads: a least API level
 * ({@code minApiLevel}) and a wifi connection ({@code wifiOnly}).
 */
public class AdRequirementChecker {

    public static boolean isSatisfied(Context context, Map<String, ?> requirements) {
        // With no minApiLevel the least level is 0, so any device passes.
        if (Build.VERSION.SDK_INT < MapValueReader.getInt(requirements, 0, "minApiLevel")) {
            return false;
        }
        if (MapValueReader.getBoolean(requirements, false, "wifiOnly")) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // wifiOnly needs a connected wifi network; no connectivity manager, no active network,
            // or another type such as mobile fails.
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return true;
    }
}
