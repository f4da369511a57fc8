/*
 * Wraps one SharedPreferences file and its editor behind typed getters and setters. getInstance
 * lazily creates a shared instance over a file named from the app prefix, using double-checked
 * locking on the volatile field. open returns a new, unshared instance for any named file. Each
 * put and clear calls apply, so the file is written asynchronously while reads through the same
 * preferences see the new values at once.
 */
package net.vallara.ads.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.AppPrefixes;

/**
 * PrefsManager provides some useful function to get or set preferences
 */

public class PrefsManager {

    private static final String TAG = "PrefsManager";
    private static volatile PrefsManager instance;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PrefsManager(Context context) {
        prefs = context.getSharedPreferences(
                "goldeneye_pre_" + AppPrefixes.getPrefix(context), Context.MODE_PRIVATE);
        // One editor is created per instance and reused by every write.
        editor = prefs.edit();
    }

    private PrefsManager(String prefsName) {
        prefs = AppContext.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * The first call fixes the file for the process; later calls return the same object.
     */
    public static PrefsManager getInstance() {
        if (instance == null) {
            synchronized (PrefsManager.class) {
                if (instance == null) {
                    instance = new PrefsManager(AppContext.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * Each call makes a new wrapper; callers that want reuse must keep the result.
     */
    public static PrefsManager open(String prefsName) {
        return new PrefsManager(prefsName);
    }

    public void clear() {
        editor.clear().apply();
    }

    public int getInt(String key, int defVal) {
        return prefs.getInt(key, defVal);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public String getString(String key, String defVal) {
        return prefs.getString(key, defVal);
    }

    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }
}
