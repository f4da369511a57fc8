package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;

import com.tormerio.commons.config.ConfigSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * The framework's Application: reads the app's config file and starts the framework.
 */
public abstract class BaseApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * Name of the config file, in the app's assets.
     */
    protected abstract String getConfigFileName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before AppFramework.init, so code that init runs can already read getContext().
        context = this;
        AppFramework.init(this, readConfig());
    }

    private Map<String, ?> readConfig() {
        // With config turned off, the file is not read and the framework gets empty values.
        if (!ConfigSettings.isEnabled()) {
            return new HashMap<String, Object>();
        }
        try (InputStream in = getAssets().open(getConfigFileName())) {
            Object values = new Yaml().load(in);
            // A file whose top level is not a map, such as a list, a scalar or an empty file,
            // gives empty values.
            if (values instanceof Map) {
                return (Map<String, ?>) values;
            }
        } catch (IOException e) {
            // A missing or unreadable file is logged and the app starts with empty config.
            Logger.errorTagged("BaseApplication", "cannot read config " + getConfigFileName() + ": " + e);
        }
        return new HashMap<String, Object>();
    }
}
