package com.tormerio.app.framework;

import android.content.Context;

import com.tormerio.commons.config.ConfigSettings;

/**
 * The framework's Application as an app sets it up, with the app's config file.
 */
public class TestApplication extends BaseApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so ConfigSettings is enabled by the time the
        // Application starts.
        ConfigSettings.setEnabled(true);
    }

    @Override
    protected String getConfigFileName() {
        // The config file used for tests.
        return "config-r.ya";
    }
}
