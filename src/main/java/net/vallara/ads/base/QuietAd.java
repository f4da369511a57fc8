package net.vallara.ads.base;

import android.content.Context;
import android.content.Intent;

import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.common.util.AppContext;

/**
 * An interstitial ad: shown full screen by its network, it tells its listener when it is shown,
 * clicked and closed.
 */
public abstract class QuietAd extends Ad {

    public interface Listener {
        void onAdShown();

        void onAdClicked();

        void onAdClosed();
    }

    private Listener listener;

    public QuietAd(AdNetworkConfig vendorItem) {
        super(vendorItem);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the ad from BackgroundActivity, which the ad hands itself over to.
     */
    public void show() {
        Context context = AppContext.getContext();
        // BackgroundActivity takes the ad from this static field, so the field is set before the
        // activity starts. A second show before then replaces the first ad.
        BackgroundActivity.pendingAd = this;
        // The context may not be an activity, and starting an activity from a non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(new Intent(context, BackgroundActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Shows the ad through its network.
     */
    public abstract void showAd();

    /**
     * The base class hears of the display before the listener does.
     */
    protected void notifyAdDisplayed() {
        notifyAdShown();
        if (listener != null) {
            listener.onAdShown();
        }
    }

    protected void notifyAdClicked() {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    protected void notifyAdClosed() {
        // The base class hears of the close before the listener does.
        super.notifyAdClosed();
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
