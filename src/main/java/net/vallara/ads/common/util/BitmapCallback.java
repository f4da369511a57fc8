package net.vallara.ads.common.util;

import android.graphics.Bitmap;

import net.vallara.ads.common.util2.ErrorInfo;

public interface BitmapCallback
{
    void onBitmap(Bitmap bitmap);

    void onError(ErrorInfo errorInfo);
}
