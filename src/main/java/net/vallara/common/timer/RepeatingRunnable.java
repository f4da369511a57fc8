package net.vallara.common.timer;

import android.os.Handler;

/**
 * <p>Handler Runnable repeatedly.
 * </p>
 * 
 * <p>Usage:<br>
 * RepeatingRunnable repeatingRunnable = new RepeatingRunnable();<br>
 * repeatingRunnable.scheduleOnce(new Runnable(){.....},100); //postDelayed<br>
 * repeatingRunnable.cancel();
 * <p>
 */
public class RepeatingRunnable {

    private Runnable task;

    private long intervalMillis;

    private long delayMillis;

    private Handler handler;

    private boolean repeating;

    private boolean cancelled;

    /**
     * Each call replaces task, and cancel() only removes the current one.
     */
    private void start(int delay, int interval, boolean repeat, Handler h, final Runnable runnable) {
        intervalMillis = interval;
        delayMillis = delay;
        repeating = repeat;
        handler = h;

        cancelled = false;
        task = new Runnable() {
            @Override
            public void run() {
                // This check stops a run whose callback outlived cancel(), and stops it from
                // re-posting itself.
                if (!cancelled && task != null) {
                    runnable.run();
                    if (repeating) {
                        // The next run is posted after runnable returns, so the interval counts
                        // from the end of one run.
                        handler.postDelayed(task, intervalMillis);
                    }
                }
            }
        };
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Stop repeating Runnable.
     */
    public void cancel() {
        // This can be called before any scheduling; handler is null then.
        cancelled = true;
        if (handler != null) {
            handler.removeCallbacks(task);
        }
        task = null;
    }

    /**
     * Schedule task to run once after the delay.
     * @param delay
     *        the delay before task executed
     */
    public void scheduleOnce(Runnable runnable, int delay) {
        // new Handler() binds to the calling thread's Looper, so runnable runs on that thread. A
        // thread without a Looper throws here.
        start(delay, 0, false, new Handler(), runnable);
    }
}
