/*
 * Loads ads from one vendor config through an adapter created for it and turns the adapter's
 * callback into task success or failure. If no adapter can be created, an adapter_failed event is
 * sent and the task fails from a timer rather than inside execute. cancel stops both the adapter
 * and that timer. The loaded ads are kept for getAds, which LoadTask reads on success.
 */
package net.vallara.ads.loader;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.analytics.AdEventReporter;
import net.vallara.ads.common.task.DelayedTimer;
import net.vallara.ads.common.task.TaskGroup;
import net.vallara.ads.common.task.TaskState;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

public class SingleVendorTask extends TaskGroup {
    private AdAdapter adapter;
    private DelayedTimer failTimer;
    private Context context;
    private AdNetworkConfig vendorItem;

    /**
     * Set by the adapter callback on success, or by a subclass before it calls succeed.
     */
    protected List<Ad> ads;

    /**
     * A positive value delays each load by that many milliseconds, but only in debug builds; -1
     * turns the delay off.
     */
    private static int debugDelay;

    static {
        debugDelay = -1;
    }

    public SingleVendorTask(Context context, AdNetworkConfig vendorItem) {
        super();

        this.vendorItem = vendorItem;
        this.context = context;
    }

    @Override
    protected void execute() {
        Logger.debugTagged(getClass().getName(), "SingleVendor(vendor = " + vendorItem.getVendorName() + ", cpm = " + vendorItem.getCpm() + ") load onStart");

        if (Logger.checkDebugBuild() && debugDelay > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A task canceled during the debug delay never reaches the adapter.
                    if (getState() != TaskState.CANCELED) {
                        loadFromAdapter();
                    }
                }
            }, debugDelay);
        } else {
            loadFromAdapter();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Clearing the adapter after cancelling it keeps a later cancel from calling it a second
        // time.
        if (adapter != null) {
            adapter.cancel();
            adapter = null;
        }
        if (failTimer != null) {
            failTimer.cancel();
            failTimer = null;
        }
    }

    /**
     * Overridden by AnchorBiddingTask to succeed without an adapter.
     */
    protected void loadFromAdapter() {
        adapter = AdAdapter.create(context, vendorItem);
        if (adapter == null) {
            // The guard keeps repeated calls from scheduling a second failure.
            if (failTimer == null) {
                failTimer = new DelayedTimer();
                failTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> attribute = new HashMap<String, String>();
                        attribute.put("placement_name", vendorItem.getPlacementName());
                        attribute.put("vendor", vendorItem.getVendorName());
                        AdEventReporter.putPlacementIds(attribute, vendorItem.getPlacementIds());
                        attribute.put("reason", "create_adapter_failed");
                        AdEventReporter.sendRepeatedEvent("adapter_failed", attribute, vendorItem.getEventRepeatCount());
                        // The failure is reported only after the adapter_failed event has been
                        // sent.
                        fail(AdErrors.create(11));
                    }
                });
            }
            return;
        }

        adapter.setLoadListener(new AdAdapter.LoadListener() {
            @Override
            public void onLoadFinished(AdAdapter adapter, List<Ad> ads, ErrorInfo errorInfo) {
                String message;
                if (ads != null && ads.size() > 0) {
                    message = "SingleLoadTask(vendor = " + vendorItem.getVendorName() + ", cpm = " + vendorItem.getCpm() + ") loaded " + ads.size() + " ads";
                } else {
                    message = "SingleLoadTask(vendor = " + vendorItem.getVendorName() + ", cpm = " + vendorItem.getCpm() + ") failed: " + errorInfo.getMessage();
                }
                Logger.debugTagged(getClass().getName(), message);

                // The error decides the outcome: any non-null error fails the task, even when ads
                // were also returned.
                if (errorInfo != null) {
                    fail(errorInfo);
                } else {
                    SingleVendorTask.this.ads = ads;
                    succeed();
                }
                // Clearing the adapter once it has finished means that a later cancel leaves it
                // alone.
                SingleVendorTask.this.adapter = null;
            }
        });
        adapter.load();
    }

    public List<Ad> getAds() {
        return ads;
    }
}
