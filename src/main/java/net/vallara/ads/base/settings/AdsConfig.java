/*
 * Static access point to one shared ConfigStore that is installed through setConfig. Until a store
 * is installed, reads return the caller's default or an empty map, and writes and listener
 * registrations are silently dropped, so setConfig must run before anything that registers a
 * listener.
 */
package net.vallara.ads.base.settings;

import java.util.HashMap;
import java.util.Map;

import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.goldeneye.config.ConfigStore;

public class AdsConfig {

    private static ConfigStore config;

    /**
     * The keys form a path into nested config; defaultValue is returned when no store is
     * installed.
     */
    public static int getInt(int defaultValue, String... keys) {
        if (config == null) {
            return defaultValue;
        }
        return config.getInt(defaultValue, keys);
    }

    public static String getString(String defaultValue, String... keys) {
        if (config == null) {
            return defaultValue;
        }
        return config.getString(defaultValue, keys);
    }

    /**
     * Returns a new empty map when no store is installed, so callers never receive null from this
     * branch.
     */
    public static Map<String, ?> getValues(String... keys) {
        if (config == null) {
            return new HashMap<>();
        }
        return config.getMap(keys);
    }

    public static void putValue(String key, Object value) {
        if (config != null) {
            config.put(key, value);
        }
    }

    public static void addChangeListener(ConfigChangeListener listener) {
        if (config != null) {
            config.addListener(listener);
        }
    }

    public static void setConfig(ConfigStore config) {
        AdsConfig.config = config;
    }
}
