package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormerio.app.version.AppVersion;
import com.tormerio.commons.events.EventCallback;
import com.tormerio.commons.events.EventCenter;

import java.util.Map;

import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.EventData;
import net.vallara.common.analytics.AnalyticsCore;
import net.vallara.goldeneye.config.ConfigStore;

/**
 * The app framework: its config, its event centre, the app's versions, and the analytics loggers,
 * whose sessions follow the app's session.
 */
public class AppFramework {

    public static final String SESSION_START = "hs.diverse.session.SESSION_START";
    public static final String SESSION_END = "hs.diverse.session.SESSION_END";

    private static Application application;
    /**
     * Starts as a store over no values, so getConfig() returns a store even before init; init
     * replaces it.
     */
    private static ConfigStore config = new ConfigStore(null);
    private static final EventCenter eventCenter = new EventCenter();
    private static Version savedVersion;

    public static class Version {
        public final int code;
        public final String name;

        Version(int code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /**
     * Called from BaseApplication.onCreate. Each call adds another pair of session listeners to
     * the same event centre.
     */
    static void init(Application app, Map<String, ?> configValues) {
        application = app;
        config = new ConfigStore(configValues);

        // the version the app ran at last time; a first launch counts as this version
        Version current = getCurrentVersion();
        SharedPreferences prefs = app.getSharedPreferences("framework_version", Context.MODE_PRIVATE);
        savedVersion = prefs.contains("code") ? new Version(prefs.getInt("code", -1), prefs.getString("name", null)) : current;
        // Stores this run's version, so the next launch sees it as the saved one. apply() writes
        // in the background.
        prefs.edit().putInt("code", current.code).putString("name", current.name).apply();

        AppContext.init(app);
        AnalyticsCore.init(app);
        // Analytics sessions follow the app's SESSION_START and SESSION_END events.
        eventCenter.addListener(SESSION_START, new EventCallback() {
            @Override
            public void onEvent(String eventId, EventData eventData) {
                AnalyticsCore.startSession();
            }
        });
        eventCenter.addListener(SESSION_END, new EventCallback() {
            @Override
            public void onEvent(String eventId, EventData eventData) {
                AnalyticsCore.stopSession();
            }
        });
    }

    public static Application getApplication() {
        return application;
    }

    public static ConfigStore getConfig() {
        return config;
    }

    public static EventCenter getEventCenter() {
        return eventCenter;
    }

    public static Version getCurrentVersion() {
        return new Version(AppVersion.getVersionCode(), AppVersion.getVersionName());
    }

    public static Version getSavedVersion() {
        // Before init sets it, the saved version is the current one.
        return savedVersion == null ? getCurrentVersion() : savedVersion;
    }

    public static boolean isNetworkAvailable() {
        // Needs init to have run first, since application is only set there.
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity manager, or no active network, counts as offline.
        return info != null && info.isConnected();
    }
}
