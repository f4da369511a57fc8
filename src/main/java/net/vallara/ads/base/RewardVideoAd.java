package net.vallara.ads.base;

/**
 * A rewarded video ad: it tells its listener when it is shown, clicked, rewarded and closed.
 */
public abstract class RewardVideoAd extends Ad {

    public interface Listener {
        void onAdShown();

        void onAdClicked();

        void onRewarded(int rewardAmount);

        void onAdClosed();
    }

    private Listener listener;

    public RewardVideoAd(AdNetworkConfig vendorItem) {
        super(vendorItem);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The ad is shown straight away, with no activity of its own in between.
     */
    public void show() {
        showAd();
    }

    /**
     * Shows the video through its network.
     */
    public abstract void showAd();

    /**
     * The video is taken off the screen.
     */
    protected void dismiss() {
        // Closing goes through notifyAdClosed, so both the base class and the listener hear of it.
        notifyAdClosed();
    }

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

    /**
     * SharedAdManager calls this on the shown ad. With no listener set, the reward is dropped.
     */
    protected void notifyRewarded(int rewardAmount) {
        if (listener != null) {
            listener.onRewarded(rewardAmount);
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
