package net.vallara.ads.common.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once after a delay on a handler (the calling thread's looper, or the main one), until cancelled.
 */
public class DelayedTimer {
    private Handler handler;
    private Runnable task;

    public void schedule(Runnable runnable) {
        schedule(runnable, 0);
    }

    public void schedule(Runnable runnable, long delayMillis) {
        Looper looper = Looper.myLooper();
        schedule(runnable, new Handler(looper != null ? looper : Looper.getMainLooper()), delayMillis);
    }

    public void schedule(Runnable runnable, Handler handler, long delayMillis) {
        cancel();
        this.handler = handler;
        this.task = runnable;
        handler.postDelayed(runnable, delayMillis);
    }

    public void cancel() {
        if (handler != null && task != null) {
            handler.removeCallbacks(task);
        }
        task = null;
    }
}
