/*
 * A process-wide in-memory bitmap cache, keyed by a caller key plus a fingerprint of the decode
 * options and sized in kilobytes. It is created once, when the class loads, with about 2% of the
 * maximum heap. BitmapLoader puts decoded bitmaps in and reads them back through peekCachedBitmap
 * and getCachedBitmap. Least recently used entries are evicted once the summed kilobyte sizes pass
 * the limit.
 */
package net.vallara.ads.common.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class BitmapCache
{
    private static LruCache<String, Bitmap> lruCache;

    static
    {
        // The heap limit is taken in kilobytes to match the unit of computeSize. For example, a
        // 256 MB heap is 262144 KB, and 262144 * 2 / 100 = 5242 in long arithmetic, so about 5 MB
        // of bitmaps fit.
        long maxSize = Runtime.getRuntime().maxMemory() / 1024;
        int cacheSize = Math.round(maxSize * 2 / 100);
        initCache(cacheSize);
    }

    static Bitmap getCachedBitmap(String cacheKey, BitmapFactory.Options options)
    {
        if (lruCache == null)
        {
            return null;
        }
        if (TextUtils.isEmpty(cacheKey))
        {
            return null;
        }
        // Lookups and inserts here lock on the cache object itself.
        synchronized (lruCache)
        {
            Bitmap bitmap = lruCache.get(buildCacheKey(cacheKey, options));
            if (bitmap == null)
            {
                return null;
            }
            // A hit is returned only on a thread that has a Looper; on any other thread it is
            // reported as a miss.
            try
            {
                Handler handler = new Handler();
                return bitmap;
            }
            catch (Exception e)
            {
                // new Handler() fails on a thread without a Looper
                return null;
            }
        }
    }

    public static void initCache(int cacheSize)
    {
        // Only the first call with a positive size takes effect. The static block normally makes
        // that call, so later calls are ignored unless the computed size was zero or less.
        if (lruCache != null || cacheSize <= 0)
        {
            return;
        }

        lruCache = new BitmapLruCache(cacheSize);
    }

    static void putCachedBitmap(String cacheKey, Bitmap bitmap, BitmapFactory.Options options)
    {
        if (bitmap == null || lruCache == null)
        {
            return;
        }
        if (TextUtils.isEmpty(cacheKey))
        {
            return;
        }
        synchronized (lruCache)
        {
            lruCache.put(buildCacheKey(cacheKey, options), bitmap);
        }
    }

    /**
     * Does the same lookup as getCachedBitmap without the Looper check, so it works on worker
     * threads. LruCache.get still marks the entry as recently used.
     */
    static Bitmap peekCachedBitmap(String cacheKey, BitmapFactory.Options options)
    {
        if (lruCache == null || TextUtils.isEmpty(cacheKey))
        {
            return null;
        }
        return lruCache.get(buildCacheKey(cacheKey, options));
    }

    /**
     * With no options, the caller key is used unchanged. Otherwise the option values are appended
     * after an underscore, so one file decoded with inSampleSize 1 and then with 2 gets two
     * separate entries.
     */
    private static String buildCacheKey(String cacheKey, BitmapFactory.Options options)
    {
        if (options == null)
        {
            return cacheKey;
        }
        StringBuilder sb = new StringBuilder(cacheKey);
        sb.append("_")
                .append(options.inPurgeable ? "T" : "F")
                .append(options.inDensity)
                .append(options.inDither ? "T" : "F")
                .append(options.inSampleSize)
                .append(options.inInputShareable ? "T" : "F")
                .append(options.inPreferredConfig != null ? options.inPreferredConfig.ordinal() : 0)
                .append(options.inScaled ? "T" : "F")
                .append(options.inScreenDensity)
                .append("_")
                .append(options.inTargetDensity);
        return sb.toString();
    }


    private static class BitmapLruCache extends LruCache<String, Bitmap>
    {

        public BitmapLruCache(int maxSize)
        {
            super(maxSize);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        private int getByteCount(Bitmap bitmap)
        {
            // Before API 12 getByteCount is missing, so the size is row bytes times rows. For
            // example, 100 rows of 400 bytes is 40000.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                return bitmap.getByteCount();
            }
            else
            {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        }

        /**
         * Rounds down to kilobytes but never returns 0, so every entry costs at least 1 unit. A
         * 100x100 ARGB_8888 bitmap is 40000 bytes, which counts as 39.
         */
        protected int computeSize(String key, Bitmap value)
        {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            int bitmapByteCount = getByteCount(value) / 1024;
            return bitmapByteCount == 0 ? 1 : bitmapByteCount;
        }

        /**
         * Removal goes through onEntryRemoved, an overridable hook whose default just runs
         * LruCache's own entryRemoved.
         */
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
        {
            this.onEntryRemoved(evicted, key, oldValue, newValue);
        }

        protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
        {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        /**
         * Makes LruCache count each entry in kilobytes rather than as one item.
         */
        @Override
        protected int sizeOf(String key, Bitmap value)
        {
            return this.computeSize(key, value);
        }
    }

}
