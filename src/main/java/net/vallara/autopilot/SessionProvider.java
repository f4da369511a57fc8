/*
 * Exposes manual session control through ContentProvider.call. Two method names start or end the
 * session in SessionManager, and each answers with a Bundle saying whether a session is active
 * afterwards. Any other method name gets null. The data methods only return null or 0.
 */
package net.vallara.autopilot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.ads.common.session.SessionManager;

/**
 * Starts and ends the session by hand, as HSFrameworkReceiver asks at
 * {@code <package>.net.vallara.autopilot.SessionProvider}.
 */
public class SessionProvider extends ContentProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("METHOD_MANUAL_SESSION_START".equals(method)) {
            SessionManager.startSession();
        } else if ("METHOD_MANUAL_SESSION_END".equals(method)) {
            SessionManager.endSession();
        } else {
            // Unknown methods return before any Bundle is built, so a null result tells the caller
            // the method name was not recognised.
            return null;
        }
        Bundle result = new Bundle();
        // This is read after the start or end call, so it reports the state that call left behind.
        result.putBoolean("active", SessionManager.isActive());
        return result;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; no setup is done here because all the
        // work happens in call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
