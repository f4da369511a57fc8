/*
 * Compares the installed version code with the one saved at the previous launch. It keeps both in
 * static fields so that hasUpgraded can answer later without reading storage. It also offers
 * helpers that read the version code and name from the package manager. recordLaunch must run
 * first; until then both codes are 0 and hasUpgraded is false.
 */
package net.vallara.ads.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {


    private static int lastVersionCode;
    private static int currentVersionCode;

    /**
     * Reads the last recorded version code and stores the current one if it is newer.
     */
    public static void recordLaunch(Context context) {
        // The preferences file is named from the AppPrefixes prefix plus a fixed suffix, so each
        // prefix keeps its own launch record.
        SharedPreferences prefs = context.getSharedPreferences(
                AppPrefixes.getPrefix(context) + "_ge_launch_info", Context.MODE_PRIVATE);
        lastVersionCode = prefs.getInt("acb.ge.app.last_version_code", 0);

        currentVersionCode = getVersionCode(context);

        // Only a higher code is written, so after a downgrade the stored value stays higher, and a
        // -1 from a failed lookup is never saved. Example: the first run of version 5 reads 0,
        // saves 5 and reports an upgrade; the next run reads 5 and reports none.
        if (currentVersionCode > lastVersionCode) {
            prefs.edit().putInt("acb.ge.app.last_version_code", currentVersionCode).apply();
        }
    }

    public static boolean hasUpgraded() {
        return currentVersionCode > lastVersionCode;
    }

    /**
     * util method to get versionCode from context
     */
    public static int getVersionCode(Context context) {
        // -1 stands for both a null context and a failed package lookup.
        if (context == null) {
            return -1;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return -1;
    }


    /**
     * Version name of the app itself.
     */
    public static String getAppVersionName() {
        return getVersionName(AppContext.getContext());
    }

    /**
     * util method to get versionName from context
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return null;
        }


        PackageManager packageManager = context.getPackageManager();
        String versionName = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // An empty version name is reported as null, the same as a missing one.
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }
}
