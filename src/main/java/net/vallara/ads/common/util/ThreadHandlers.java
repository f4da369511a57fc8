/*
 * A lazily created singleton that owns one background HandlerThread, with handlers for it and for
 * the main looper. The holder class builds the instance on the first getInstance call, and class
 * initialization makes that happen only once. Tasks posted to the worker handler run one at a
 * time, in order, on that thread.
 */
package net.vallara.ads.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHandlers {

    private Handler workerHandler;
    private Handler mainHandler;

    private ThreadHandlers() {
        HandlerThread workerThread = new HandlerThread("net.vallara.goldeneye");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        mainHandler = new Handler(Looper.getMainLooper());
    }

    private static class SingletonHolder {

        private static final ThreadHandlers INSTANCE = new ThreadHandlers();

    }

    public static final ThreadHandlers getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

}
