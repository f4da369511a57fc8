package com.tormerio.commons.config;

/**
 * Settings of the app's config: when enabled, the framework reads the app's config file at start.
 */
public class ConfigSettings {

    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        ConfigSettings.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
