/*
 * Loads bitmaps from files, assets or URLs, shrinks them to a maximum size (the screen size by
 * default) and caches them in BitmapCache. Asynchronous loads run on the shared worker handler and
 * post results back through a Handler created on the calling thread, so the async entry points
 * need a Looper thread. URL loads first download to a local file with a DownloadRequest, then
 * decode that file asynchronously. cancelAll sets a flag that stops pending work and deliveries
 * and cancels the tracked downloads; nothing in this class clears that flag again.
 */
package net.vallara.ads.common.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.vallara.ads.common.download.DownloadRequest;
import net.vallara.ads.common.download.DownloadTaskBase;
import net.vallara.ads.common.task.TaskDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class BitmapLoader
{
    /**
     * Downloads started by downloadBitmap. Entries are added and the list is cleared only inside
     * runnables posted to the worker handler.
     */
    private final ArrayList<DownloadRequest> requests = new ArrayList<DownloadRequest>();
    /**
     * Once true, it blocks new async loads, pending deliveries and download error callbacks.
     */
    private boolean cancelled;
    /**
     * Starts as whatever defaultOptions references when the loader is built, which may be null.
     * decodeBitmap and setPreferredConfig replace null with fresh Options. This object is also
     * part of every cache key this loader uses.
     */
    private BitmapFactory.Options decodeOptions = defaultOptions;
    /**
     * When true and decodeOptions.inSampleSize is at most 1, decodeBitmap measures the image first
     * and picks a sample size from maxWidth and maxHeight.
     */
    private boolean autoSample = true;
    private TaskDispatcher dispatcher;

    private Context context;
    /**
     * These limits feed computeSampleSize and computeScale. They hold screen pixels by default and
     * are replaced by setMaxSize.
     */
    private int maxWidth;
    private int maxHeight;

    public static BitmapFactory.Options defaultOptions;

    public BitmapLoader(Context context)
    {
        this.context = context.getApplicationContext();
        int[] screenSize = getScreenSize();
        maxWidth = screenSize[0];
        maxHeight = screenSize[1];
    }

    /**
     * Returns 1 when either side already fits. Otherwise it returns the larger of the two ratios,
     * so the image shrinks only until one side fits. For example, a 4000x2000 source into
     * 1000x1000 gives ratios 0.25 and 0.5, so the result is 0.5, a 2000x1000 image whose width
     * still exceeds the limit.
     */
    private float computeScale(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
    {
        float ratioWidth = (float) dstWidth / (float) srcWidth;
        float ratioHeight = (float) dstHeight / (float) srcHeight;
        if (ratioWidth >= 1d || ratioHeight >= 1d)
        {
            return 1.0f;
        }
        else if (ratioWidth < ratioHeight)
        {
            return ratioHeight;
        }
        else
        {
            return ratioWidth;
        }
    }

    private Bitmap decodeBitmap(AssetManager assetManager, String path)
    {
        if (decodeOptions == null)
        {
            decodeOptions = new BitmapFactory.Options();
        }

        // 如果需要自动缩小，进行计算
        BitmapFactory.Options options = decodeOptions;
        // The measuring pass uses separate Options so that decodeOptions is left unchanged. Only
        // inPreferredConfig is copied over, so the other fields of decodeOptions do not apply to
        // this decode.
        if (autoSample && decodeOptions.inSampleSize <= 1)
        {
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns
            // no bitmap.
            decodeRaw(assetManager, path, ops);
            ops.inSampleSize = computeSampleSize(ops);
            ops.inJustDecodeBounds = false;
            ops.inPreferredConfig = decodeOptions.inPreferredConfig;
            options = ops;
        }

        Bitmap bitmap = decodeRaw(assetManager, path, options);
        // A failed file decode gets one retry through decodeDownscaled; an asset gets none. A
        // second failure returns null.
        if (bitmap == null)
        {
            // 解码失败时，对本地文件尝试降采样读入
            if (assetManager == null)
            {
                bitmap = decodeDownscaled(path);
            }
            if (bitmap == null)
            {
                return null;
            }
        }
        // The decoded bitmap is then scaled once more by computeScale, with filtering on.
        float scale = computeScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap dstBitmap = Bitmap.createBitmap(bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true);

        // createBitmap can return the source itself when the matrix changes nothing, so the source
        // is recycled only when a new bitmap came back.
        if (dstBitmap != bitmap)
        {
            bitmap.recycle();
        }

        return dstBitmap;
    }

    /**
     * Reads from the asset manager when one is given and otherwise treats path as a file path. Any
     * read failure becomes null, and for files this includes Errors such as OutOfMemoryError. The
     * asset stream is closed in finally whether or not decoding worked.
     */
    private Bitmap decodeRaw(AssetManager assetManager, String path, BitmapFactory.Options ops)
    {
        if (assetManager != null)
        {
            InputStream in = null;
            try
            {
                in = assetManager.open(path);
                return BitmapFactory.decodeStream(in, null, ops);
            }
            catch (IOException e)
            {
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
            }
            return null;
        }
        else
        {
            try
            {
                return BitmapFactory.decodeFile(path, ops);
            }
            catch (Error error)
            {
                return null;
            }
            catch (Exception exception)
            {
                return null;
            }
        }
    }

    /**
     * Returns false without scheduling anything if path or callback is null or the loader is
     * cancelled. True means the work was posted, not that it succeeded. The worker checks the
     * memory cache unless skipMemoryCache is set, then decodes the file or asset and caches a
     * successful result under path and decodeOptions.
     */
    private boolean loadInBackground(final AssetManager assetManager,
                                     final String path,
                                     final boolean skipMemoryCache,
                                     final BitmapCallback callback)
    {
        if (path == null || callback == null || cancelled)
        {
            return false;
        }

        // Created on the calling thread so callbacks run there; new Handler() throws on a thread
        // without a Looper.
        final Handler handler = new Handler();
        ThreadHandlers.getInstance().getWorkerHandler().post(new Runnable()
        {
            @Override
            protected void finalize() throws Throwable
            {
                super.finalize();
            }

            // Posts the outcome to the caller's thread and drops it if cancelAll ran in the
            // meantime. A non-null bitmap goes to onBitmap; otherwise onError is called.
            private void deliver(final Bitmap bitmap, final ErrorInfo errorInfo)
            {
                Runnable deliverTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!BitmapLoader.this.cancelled)
                        {
                            if (bitmap != null)
                            {
                                callback.onBitmap(bitmap);
                            }
                            else
                            {
                                callback.onError(errorInfo);
                            }

                        }
                    }
                };
                handler.post(deliverTask);
            }

            @Override
            public void run()
            {
                // The flag is checked again here because cancelAll can run between posting and
                // running.
                if (BitmapLoader.this.cancelled)
                {
                    return;
                }

                // A placeholder that is only passed along with a non-null bitmap, in which case
                // deliver does not use it.
                ErrorInfo errorInfo = new ErrorInfo(0, "null");
                if (!skipMemoryCache)
                {
                    final Bitmap memoryCacheBitmap = BitmapCache.peekCachedBitmap(path, decodeOptions);
                    if (memoryCacheBitmap != null)
                    {
                        deliver(memoryCacheBitmap, errorInfo);
                        return;
                    }
                }

                if (assetManager == null)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // 更新最后读写日期
                        file.setLastModified(System.currentTimeMillis());
                    }
                }

                Bitmap bitmap = decodeBitmap(assetManager, path);
                if (bitmap == null)
                {
                    // A decode failure after cancellation is not reported at all.
                    if (BitmapLoader.this.cancelled)
                    {
                        return;
                    }

                    errorInfo = new ErrorInfo(1, "bitmap decode error " + "(" + path + ")");
                }
                else
                {
                    // The entry is keyed by decodeOptions even when a computed sample size was
                    // used for the actual decode.
                    BitmapCache.putCachedBitmap(path, bitmap, decodeOptions);
                }

                deliver(bitmap, errorInfo);
            }

        });
        return true;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay above the limits,
     * so both decoded sides remain above maxWidth and maxHeight. For example, 8000 wide by 6000
     * high with limits 1080x1920 gives halves 4000 and 3000. At 1 both exceed, so the size becomes
     * 2; at 2 the height 1500 is under 1920, so the result is 2 and the decode is 4000x3000.
     * Images within both limits get 1.
     */
    private int computeSampleSize(BitmapFactory.Options options)
    {
        // 调用inJustDecodeBounds = true来获取图片尺寸，此时bitmap返回空

        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;
        int sampleSize = 1;

        final int reqWidth = maxWidth;
        final int reqHeight = maxHeight;

        if (outHeight > reqHeight || outWidth > reqWidth)
        {

            final int halfHeight = outHeight / 2;
            final int halfWidth = outWidth / 2;

            while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth)
            {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * If the window service call fails, the width and height stay at the zeros of a new
     * DisplayMetrics.
     */
    private int[] getScreenSize()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try
        {
            ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        }
        catch (Throwable e)
        {

        }
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }

    /**
     * A fallback decode at RGB_565, two bytes per pixel, sized from the display rather than
     * maxWidth and maxHeight. The sample size is the truncated larger of the image-to-screen
     * ratios. A 3000x5000 image on a 1080x1920 screen gives 2.78 and 2.60, so 2. Ratios below 1
     * give 0, which BitmapFactory treats as 1.
     */
    private Bitmap decodeDownscaled(String path)
    {
        if (context != null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(path, options);
            int sw = context.getResources().getDisplayMetrics().widthPixels;
            int sh = context.getResources().getDisplayMetrics().heightPixels;

            float wS = (float) options.outWidth / (float) sw;
            float hS = (float) options.outHeight / (float) sh;
            options.inSampleSize = wS < hS ? (int) hS : (int) wS;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, options);
        }
        else
        {
            return null;
        }
    }

    /**
     * Synchronous: checks the memory cache first, otherwise decodes on the calling thread and
     * caches the result.
     */
    public Bitmap loadBitmap(String filepath)
    {
        Bitmap bitmap = BitmapCache.peekCachedBitmap(filepath, decodeOptions);
        if (bitmap != null)
        {
            return bitmap;
        }
        return this.decodeFromDisk(filepath);
    }

    /**
     * The flag is set at once so queued work and deliveries stop. The downloads themselves are
     * cancelled on the worker handler, where downloadBitmap adds them.
     */
    public void cancelAll()
    {
        this.cancelled = true;
        Handler handler = ThreadHandlers.getInstance().getWorkerHandler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Iterator iterator = BitmapLoader.this.requests.iterator();

                while (iterator.hasNext())
                {
                    DownloadRequest request = (DownloadRequest) iterator.next();
                    request.cancel();
                }

                BitmapLoader.this.requests.clear();
            }
        });
    }

    /**
     * A zero width or height is ignored; otherwise the new limits also turn auto sampling back on.
     */
    public void setMaxSize(int width, int height)
    {
        if (width == 0 || height == 0)
        {
            return;
        }
        maxWidth = width;
        maxHeight = height;
        setAutoSample(true);
    }

    /**
     * Changes the decodeOptions object in place, which may be the shared defaultOptions. The
     * config then becomes part of the cache key.
     */
    public void setPreferredConfig(Bitmap.Config config)
    {
        if (decodeOptions == null)
        {
            decodeOptions = new BitmapFactory.Options();
        }
        decodeOptions.inPreferredConfig = config;
    }

    public void setDecodeOptions(BitmapFactory.Options decodeOptions)
    {
        this.decodeOptions = decodeOptions;
    }

    public void setTaskDispatcher(TaskDispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    public void setAutoSample(boolean need)
    {
        this.autoSample = need;
    }

    /**
     * Returns false when both url and path are empty or callback is null, since && binds before
     * ||. The file goes to path, or to the url's cache path when path is empty, and an existing
     * file there is decoded without downloading. Otherwise the download is built on the worker
     * handler, and when it finishes loadAsync runs on the caller's thread. True means work was
     * scheduled.
     */
    public boolean downloadBitmap(final Context context,
                                  final String url,
                                  final String path,
                                  final BitmapCallback callback,
                                  final DownloadTaskBase.ProgressListener progressListener)
    {
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(path) || callback == null)
        {
            return false;
        }

        final String localPath = TextUtils.isEmpty(path) ? StorageUtils.getCachePath(context, url) : path;

        File file = new File(localPath);
        if (file.exists())
        {
            this.loadAsync(localPath, callback);
        }
        else
        {
            // Captures the caller's thread so both outcomes come back to it, which requires a
            // Looper on that thread.
            final Handler handler = new Handler();
            ThreadHandlers.getInstance().getWorkerHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    DownloadRequest request = new DownloadRequest(context, url, localPath);
                    request.setListener(new DownloadRequest.DownloadListener()
                    {
                        @Override
                        public void onSuccess()
                        {
                            // loadAsync is posted back so that its own Handler is also created on
                            // the caller's thread.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    BitmapLoader.this.loadAsync(localPath, callback);
                                }
                            });

                        }

                        @Override
                        public void onFailure(final ErrorInfo errorInfo)
                        {
                            if (callback != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Failures after cancelAll are dropped. Success needs no
                                        // such check here, because loadInBackground refuses to run
                                        // once cancelled.
                                        if (BitmapLoader.this.cancelled)
                                        {
                                            return;
                                        }

                                        callback.onError(errorInfo);
                                    }
                                });
                            }

                        }
                    });
                    request.setProgressListener(progressListener);
                    // Tracked so that cancelAll can cancel it.
                    BitmapLoader.this.requests.add(request);
                    // With a dispatcher the request is queued with priority; without one it starts
                    // right away.
                    if (dispatcher != null)
                    {
                        dispatcher.addWithPriority(request, true);
                    }
                    else
                    {
                        request.start();
                    }

                }
            });

        }
        return true;
    }

    /**
     * Uses the memory cache before decoding.
     */
    public boolean loadAsync(String filepath, BitmapCallback callback)
    {
        return this.loadInBackground(null, filepath, false, callback);
    }

    /**
     * Always decodes from disk, then replaces the cache entry with the fresh bitmap.
     */
    public boolean loadFromDiskAsync(String filepath, BitmapCallback callback)
    {
        return this.loadInBackground(null, filepath, true, callback);
    }

    /**
     * Returns null for a missing file or a failed decode; the decode runs on the calling thread.
     */
    public Bitmap decodeFromDisk(String filepath)
    {

        Bitmap bitmap = null;
        File file = new File(filepath);
        if (file.exists())
        {
            // 更新最后读写日期
            file.setLastModified(System.currentTimeMillis());
            bitmap = decodeBitmap(null, filepath);
        }
        if (bitmap != null)
        {
            BitmapCache.putCachedBitmap(filepath, bitmap, decodeOptions);
        }

        return bitmap;
    }

    public boolean isCancelled()
    {
        return this.cancelled;
    }

    /**
     * Uses the Looper-checked lookup, so off a Looper thread it returns null even on a hit.
     */
    public Bitmap getFromMemory(String filepath)
    {
        return BitmapCache.getCachedBitmap(filepath, decodeOptions);
    }
}
