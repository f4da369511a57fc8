/*
 * Reads the app's version code and name from the package manager, caches each in a static field,
 * and turns dotted version names into comparable integers. isVersionUpgraded compares the
 * framework's current and saved version codes, and it falls back to the parsed names when either
 * code is -1.
 */
package com.tormerio.app.version;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.inner.FrameworkInner;

import net.vallara.ads.common.util.Logger;

/**
 * App version utilities.
 *
 */
public class AppVersion {

    /**
     * -1 means not yet read; any value >= 0 is returned without a new query.
     */
    private static int cachedVersionCode = -1;

    private static String cachedVersionName;

    public static int parseVersionNumber(String versionString) {
        if (TextUtils.isEmpty(versionString)) {
            return 0;
        }
        String[] pieces = versionString.split("[.]");

        if (pieces.length < 3) {
            return 0;
        }

        for (int i = 0; i < 3; i++) {
            // A piece longer than three characters keeps only its first three, so "1.2345.6" is
            // read as 1.234.6 and gives 1234006.
            if (pieces[i].length() > 3) {
                Logger.warn("AppVersion", "Each number of version must < 1000 : current:" + versionString);
                pieces[i] = pieces[i].substring(0, 3);
            }
        }

        // transform to number
        int versionNumber = 0;
        // Each piece must be decimal digits, because Integer.valueOf throws NumberFormatException
        // otherwise.
        versionNumber += Integer.valueOf(pieces[0]) * 1000 * 1000;
        versionNumber += Integer.valueOf(pieces[1]) * 1000;
        versionNumber += Integer.valueOf(pieces[2]);

        return versionNumber;
    }

    public static boolean isFrameworkInnerEnabled() {
        return FrameworkInner.isEnabled();
    }

    public static boolean isFrameworkInnerReady() {
        return FrameworkInner.isReady();
    }

    public static boolean isVersionUpgraded() {
        int currentVersion = AppFramework.getCurrentVersion().code;
        int savedVersion = AppFramework.getSavedVersion().code;

        // A -1 code on either side means the code is unknown, so both names are compared through
        // parseVersionNumber instead. A current name "1.10.0" against a saved "1.2.0" compares
        // 1010000 with 1002000 and reports an upgrade.
        if (currentVersion == -1 || savedVersion == -1) {
            currentVersion = parseVersionNumber(AppFramework.getCurrentVersion().name);
            savedVersion = parseVersionNumber(AppFramework.getSavedVersion().name);
        }

        return currentVersion > savedVersion;
    }

    public static int getVersionCode() {
        if (cachedVersionCode >= 0) {
            return cachedVersionCode;
        }
        // Without an application there is nothing to query, so -1 is returned and is not cached.
        if (AppFramework.getApplication() == null) {
            return -1;
        }
        PackageManager manager = AppFramework.getApplication().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(AppFramework.getApplication().getPackageName(), 0);
            cachedVersionCode = info.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return cachedVersionCode;
    }

    public static String getVersionName() {
        if (!TextUtils.isEmpty(cachedVersionName)) {
            return cachedVersionName;
        }
        if (AppFramework.getApplication() == null) {
            return null;
        }
        PackageManager manager = AppFramework.getApplication().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(AppFramework.getApplication().getPackageName(), 0);
            cachedVersionName = info.versionName;
            // A null or empty name is returned as null. Because the cache check treats empty as
            // unset, the name is queried again on later calls.
            if (cachedVersionName == null || cachedVersionName.length() <= 0) {
                return null;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return cachedVersionName;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
