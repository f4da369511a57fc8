package com.tormerio.app.framework.inner;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.config.ConfigSettings;

/**
 * State of the framework's inner part: enabled with the app's config, ready once the framework started.
 */
public class FrameworkInner {

    public static boolean isEnabled() {
        return ConfigSettings.isEnabled();
    }

    public static boolean isReady() {
        return AppFramework.getApplication() != null;
    }
}
