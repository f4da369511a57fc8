/*
 * Stores one push token string in a private SharedPreferences file of the framework's application,
 * reached through a lazily created shared instance. getToken returns null until a token has been
 * stored.
 */
package com.tormerio.app.push.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.app.framework.AppFramework;

/**
 * Keeps the app's push token.
 */
public class PushTokenManager {

    private static PushTokenManager instance;

    public static synchronized PushTokenManager getInstance() {
        if (instance == null) {
            instance = new PushTokenManager();
        }
        return instance;
    }

    /**
     * The preferences are looked up on every call, so AppFramework.getApplication() must be
     * non-null before either method runs, or a NullPointerException is thrown.
     */
    private SharedPreferences getPrefs() {
        return AppFramework.getApplication().getSharedPreferences("push_token", Context.MODE_PRIVATE);
    }

    public void updateToken(String token) {
        getPrefs().edit().putString("token", token).apply();
    }

    public String getToken() {
        return getPrefs().getString("token", null);
    }
}
