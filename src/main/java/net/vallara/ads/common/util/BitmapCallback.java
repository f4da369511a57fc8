/*
 * Receives either the loaded bitmap or the error that stopped loading.
 */
package net.vallara.ads.common.util;

import android.graphics.Bitmap;

public interface BitmapCallback
{
    void onBitmap(Bitmap bitmap);

    void onError(ErrorInfo errorInfo);
}
