/*
 * Task for one vendor config that reports its outcome to one listener at most once. succeed and
 * fail call onResult and then drop the listener, and cancel drops it without calling. On success
 * the ads are read from the task group.
 */
package net.vallara.ads.loader;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.common.task.Task;
import net.vallara.ads.common.task.TaskGroup;
import net.vallara.ads.common.util.ErrorInfo;

public class LoadTask extends Task {
    private Listener listener;
    private AdNetworkConfig vendorItem;

    public interface Listener {
        public void onResult(LoadTask task, List<Ad> ads, ErrorInfo errorInfo);
    }

    protected LoadTask(Context context, AdNetworkConfig adNetworkConfig) {
        // The default group is a SingleVendorTask that loads through the vendor's adapter.
        super(new SingleVendorTask(context, adNetworkConfig));
        vendorItem = adNetworkConfig;
    }


    /**
     * The given group must be a SingleVendorTask or a subclass such as AnchorBiddingTask, because
     * succeed casts it.
     */
    protected LoadTask(TaskGroup taskGroup, AdNetworkConfig vendorItem) {
        super(taskGroup);
        this.vendorItem = vendorItem;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void fail(ErrorInfo errorInfo) {
        super.fail(errorInfo);

        if (this.listener != null) {
            // Failure passes null ads together with the error.
            this.listener.onResult(this, null, errorInfo);
            // Dropping the listener after the call means that a later succeed, fail or cancel
            // cannot notify it again.
            this.listener = null;
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        if (this.listener != null) {
            this.listener = null;
        }
    }

    @Override
    protected void succeed() {
        super.succeed();

        if (this.listener != null) {
            // The cast throws ClassCastException if the group is not a SingleVendorTask.
            this.listener.onResult(this, ((SingleVendorTask) this.getGroup()).getAds(), null);
            this.listener = null;
        }
    }

    public AdNetworkConfig getVendorItem() {
        return vendorItem;
    }
}
