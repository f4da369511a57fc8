package net.vallara.ads.common.event;

import android.content.Context;

/**
 * PermissionNames builds the app-specific permission name
 */

public class PermissionNames {
    /**
     * Built from the host package, so each app gets its own name, e.g.
     * "com.example.app.permission.GOLDENEYE_SECURITY".
     */
    public static String getPermissionName(Context context) {
        return context.getPackageName() + ".permission.GOLDENEYE_SECURITY";
    }
}
