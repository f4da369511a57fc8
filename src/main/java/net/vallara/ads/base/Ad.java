package net.vallara.ads.base;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import net.vallara.ads.common.task.DelayedTimer;
import net.vallara.ads.common.util.MapValueReader;

/**
 * An ad loaded by an adapter for a network item, as it waits in a placement's pool: its cpm and
 * priority, its expiry and refresh timers, and the listeners of the pool.
 */
public abstract class Ad {

    public interface AdEventListener {
        void onAdShown(Ad ad);

        void onAdClosed(Ad ad);
    }

    public interface AdStatusListener {
        void onAdExpired(Ad ad);
    }

    protected AdNetworkConfig vendorItem;
    /**
     * Expiry is measured from when this object is made.
     */
    private final long loadTime = System.currentTimeMillis();
    private AdEventListener eventListener;
    private AdStatusListener statusListener;
    private DelayedTimer expiryTimer;
    private DelayedTimer refreshTimer;
    private String source;
    private boolean released;

    public Ad(AdNetworkConfig vendorItem) {
        this.vendorItem = vendorItem;
    }

    public AdNetworkConfig getVendorItem() {
        return vendorItem;
    }

    public String getPlacementName() {
        return vendorItem.getPlacementName();
    }

    public float getCpm() {
        return vendorItem.getCpm();
    }

    public int getPriority() {
        return vendorItem.getPriority();
    }

    public String getName() {
        return vendorItem.getVendorName();
    }

    /**
     * What makes two ads the same ad: by default the network unit they come from.
     */
    public String getIdentity() {
        // Vendor "V" with ids {"1", "2"} gives "V[1, 2]".
        return vendorItem.getVendorName() + Arrays.toString(vendorItem.getPlacementIds());
    }

    /**
     * The package an ad promotes, if any.
     */
    public String getPackageName() {
        return null;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isExpired() {
        int expireSeconds = vendorItem.getExpireSeconds();
        // expireSeconds of 0 or less never expires. Multiplying by 1000L computes in long, so
        // large values do not overflow int.
        return expireSeconds > 0 && System.currentTimeMillis() - loadTime >= expireSeconds * 1000L;
    }

    public boolean isInvalid() {
        return released || isExpired();
    }

    public void setEventListener(AdEventListener listener) {
        eventListener = listener;
    }

    public void setStatusListener(AdStatusListener listener) {
        statusListener = listener;
    }

    /**
     * Tells the status listener when the ad expires.
     */
    public void startExpiryTimer() {
        int expireSeconds = vendorItem.getExpireSeconds();
        if (expireSeconds > 0) {
            // Only the time left is scheduled: 300 s to expire, loaded 120 s ago, gives 180000 ms.
            // If that time is already past, the delay is clamped to 0 and the timer fires at once.
            expiryTimer = startTimer(expiryTimer, expireSeconds * 1000L - (System.currentTimeMillis() - loadTime));
        }
    }

    /**
     * After the item's refresh interval the ad is due for a fresh one: it counts as expired.
     */
    public void startRefreshTimer() {
        // refreshInterval is in seconds; absent or 0 sets no timer. The timer reports through
        // onAdExpired, but isExpired() does not reflect it.
        int refreshSeconds = MapValueReader.getInt(vendorItem.getParams(), 0, "refreshInterval");
        if (refreshSeconds > 0) {
            refreshTimer = startTimer(refreshTimer, refreshSeconds * 1000L);
        }
    }

    private DelayedTimer startTimer(DelayedTimer timer, long delayMillis) {
        // Cancels the previous timer of the same kind, so calling start again keeps only one
        // pending.
        if (timer != null) {
            timer.cancel();
        }
        timer = new DelayedTimer();
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the timer fires, so one cleared by then hears nothing.
                AdStatusListener listener = statusListener;
                if (listener != null) {
                    listener.onAdExpired(Ad.this);
                }
            }
        }, new Handler(Looper.getMainLooper()), Math.max(0, delayMillis));
        return timer;
    }

    protected void notifyAdShown() {
        // Reads the field once, so a listener cleared between the check and the call cannot cause
        // a null call.
        AdEventListener listener = eventListener;
        if (listener != null) {
            listener.onAdShown(this);
        }
    }

    protected void notifyAdClosed() {
        AdEventListener listener = eventListener;
        if (listener != null) {
            listener.onAdClosed(this);
        }
    }

    /**
     * Frees the ad: it can no longer be shown.
     */
    public void release() {
        // After release, isInvalid() is true even for an ad that has not expired.
        released = true;
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    public void destroy() {
        release();
    }

    @Override
    public boolean equals(Object other) {
        // Ads with the same identity are equal and hash alike, so an ad from the same network unit
        // counts as one in sets and maps. Overriding getIdentity changes both.
        return other instanceof Ad && getIdentity().equals(((Ad) other).getIdentity());
    }

    @Override
    public int hashCode() {
        return getIdentity().hashCode();
    }
}
