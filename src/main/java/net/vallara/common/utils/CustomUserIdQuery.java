/*
 * Hands back a random UUID that is kept in private SharedPreferences as this app's user id,
 * creating and saving it on first use. The id is read on the calling thread. The callback always
 * runs later on the main thread: onSuccess with the id, or onFailure when the context is null.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Answers the app's own id of this user: made once, on the first query, and kept.
 */
public class CustomUserIdQuery {

    public interface Callback {
        void onSuccess(String id);

        void onFailure();
    }

    public static void query(Context context, final Callback callback) {
        final String id = context == null ? null : getOrCreateId(context);
        // The result is posted even when the caller is already on the main thread, so the callback
        // is asynchronous in every case.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (id == null) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(id);
                }
            }
        });
    }

    /**
     * The method is synchronized so that two first queries at once can't each create a different
     * id. apply saves in the background, but later reads in this process already see the new
     * value.
     */
    private static synchronized String getOrCreateId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("custom_user_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
