package net.vallara.ads.base;

/**
 * An interstitial ad: shown full screen by its network, it tells its listener when it is shown,
 * clicked and closed.
 */
public abstract class QuietAd extends Ad2 {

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

    public void show() {
        showAd();
    }

    /**
     * Shows the ad through its network.
     */
    public abstract void showAd();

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
        super.notifyAdClosed();
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
