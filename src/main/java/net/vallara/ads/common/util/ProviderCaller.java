/*
 * Calls a content provider method and retries while it returns null: three attempts 3 ms apart,
 * then a final call whose result is returned even if null. Any Throwable yields null. An
 * interrupted sleep is printed and the retries go on.
 */
package net.vallara.ads.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class ProviderCaller {
    public static Bundle callWithRetry(Context context, Uri uri, String method, String arg, Bundle extras) {
        try {
            for (int retryTime = 0; retryTime < 3; retryTime++) {
                Bundle ret = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
                if (ret != null) {
                    return ret;
                } else {
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Uses the context held by AppContext; without one, the call throws NullPointerException and
     * null is returned.
     */
    public static Bundle callWithRetry(Uri uri, String method, String arg, Bundle extras) {
        return ProviderCaller.callWithRetry(AppContext.getContext(), uri, method, arg, extras);
    }
}
