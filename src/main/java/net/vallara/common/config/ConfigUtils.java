/*
 * Gives static access to the app config held by AppFramework, with the keys forming a path.
 * getString passes the empty string where getBoolean passes the caller's default.
 */
package net.vallara.common.config;

import com.tormerio.app.framework.AppFramework;

/**
 * Reads the app's config by key path.
 */
public class ConfigUtils {

    public static String getString(String... keys) {
        return AppFramework.getConfig().getString("", keys);
    }

    public static boolean getBoolean(boolean defaultValue, String... keys) {
        return AppFramework.getConfig().getBoolean(defaultValue, keys);
    }
}
