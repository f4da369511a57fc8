/*
 * Checks whether packages are installed by asking the package manager, through the framework's
 * application context, for their package info.
 */
package com.tormerio.app.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.tormerio.app.framework.AppFramework;

@SuppressWarnings("unused")
public class PackageChecker {

    /**
     * True only when the Play Store package is found and its label is present and not "Market"; a
     * missing package gives false.
     */
    public static boolean isGooglePlayInstalled() {
        Context app = AppFramework.getApplication();
        PackageManager packageManager = app.getPackageManager();
        PackageInfo pkgInfo;
        boolean findGmsInstalled = false;
        try {
            pkgInfo = packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) pkgInfo.applicationInfo.loadLabel(packageManager);
            if (label != null && !label.equals("Market")) {
                findGmsInstalled = true;
            }
        } catch (NameNotFoundException ignore) {
        }

        return findGmsInstalled;
    }

    /**
     * Any exception from the lookup, including a missing package, gives false.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            Context app = AppFramework.getApplication();
            PackageManager packageManager = app.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (info != null)
                return true;
        } catch (Exception ignore) {
        }
        return false;
    }

}
