/*
 * Initializes the Google Mobile Ads SDK at most once per process, on a worker Handler supplied by
 * the caller, and then delivers a callback on the calling thread. The static initialized flag is
 * shared by isReady and initialize. Non-main processes on Huawei devices skip initialization and
 * count as ready. The app id comes from the first non-empty of four adapter entries in AdsConfig;
 * if all four are empty, MobileAds is not called but the flag is still set.
 */
package net.vallara.ads.adadapter.google;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;

import net.vallara.AppCore;
import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.common.util.Logger;

/**
 * 在工作线程上初始化 Google 移动广告 SDK。
 */

public class GoogleAdInitializer
{
    /**
     * True when the brand is Huawei, or when the manufacturer is Huawei and the brand is not
     * Google.
     */
    public static final boolean isHuawei = ("Huawei".equalsIgnoreCase(Build.BRAND) || (!"Google".equalsIgnoreCase(Build.BRAND) && "Huawei".equalsIgnoreCase(Build.MANUFACTURER)));
    /**
     * Written by the runnable on the worker thread without the class lock, so volatile keeps the
     * new value visible to isReady and initialize on other threads.
     */
    private static volatile boolean initialized = false;

    public synchronized static boolean isReady()
    {
        // 华为设备上的非主进程不做初始化，视为已就绪
        return (!AppCore.getInstance().isMainProcess() && isHuawei) || initialized;
    }


    /*
        如果之前未初始化，则在 workHandler 上执行初始化过程，之后通过调用线程上创建的 Handler post callback。
        如果已经初始化或者无需初始化，则直接同步执行 callback。
    */
    public synchronized static void initialize(final Application app, final Runnable callback, final Handler workHandler)
    {
        // Example: in a main process before initialization this is true, and the work is queued;
        // in a Huawei non-main process it is false, and the callback runs at once.
        boolean bNeedWaitCallback = (!initialized && (AppCore.getInstance().isMainProcess() || !isHuawei));

        /*
        * bNeedWaitCallback = false 等同于 已经初始化过了 || 华为设备上的非主进程
        * */


        if (!bNeedWaitCallback)
        {
            if (null != callback)
            {
                callback.run();
            }
            return;
        }

        // Created on the calling thread, so that thread must have a Looper; the callback is posted
        // back to it instead of running on the worker.
        final Handler callerHandler = new Handler();
        workHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again because several initialize calls can queue runnables before the
                // first one finishes; the later ones only forward their callbacks.
                if (initialized)
                {
                    if (null != callback)
                    {
                        callerHandler.post(callback);
                    }

                    return;
                }

                try
                {
                    String appId = AdsConfig.getString("", new String[]{"adAdapter", "admobnative", "appid"});
                    if (TextUtils.isEmpty(appId))
                    {
                        appId = AdsConfig.getString("", new String[]{"adAdapter", "admobbanner", "appid"});
                    }
                    if (TextUtils.isEmpty(appId))
                    {
                        appId = AdsConfig.getString("", new String[]{"adAdapter", "admobinterstitial", "appid"});
                    }
                    if (TextUtils.isEmpty(appId))
                    {
                        appId = AdsConfig.getString("", new String[]{"adAdapter", "admobrewardedvideo", "appid"});
                    }

                    if (!TextUtils.isEmpty(appId))
                    {
                        Logger.debugTagged("GoogleAdCommon", "MobileAds initialize");

                        long start = System.currentTimeMillis();
                        MobileAds.initialize(app.getApplicationContext(), appId);
                        Logger.debugTagged("GoogleAdCommon", "initialize use time:" + (System.currentTimeMillis() - start));
                    }
                    // Not reached if reading the config or MobileAds throws, so initialized stays
                    // false and a later call tries again.
                    initialized = true;
                }
                catch (Throwable e)
                {
                }
                finally
                {
                    // Posted from finally, so the caller gets its callback whether initialization
                    // succeeded, failed or was skipped.
                    if (null != callback)
                    {
                        callerHandler.post(callback);
                    }
                }
            }
        });
    }

}
