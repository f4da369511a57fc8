package net.vallara.ads.base;

/**
 * A native ad: its title, subtitle, body, call to action, icon and image are laid out by the app.
 * Its listener hears when it is shown, clicked and closed.
 */
public abstract class AdObject extends Ad {

    public interface Listener {
        void onShown(AdObject ad);

        void onClicked(AdObject ad);

        void onClosed(AdObject ad);
    }

    /**
     * What the view that shows the ad is told; nothing by default.
     */
    public interface AdCallback {
    }

    private Listener listener;
    private AdCallback adCallback;
    private boolean stopped;

    public AdObject(AdNetworkConfig vendorItem) {
        super(vendorItem);
    }

    public abstract String getTitle();

    public abstract String getSubTitle();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    @Override
    public String getIdentity() {
        // Two ads from one vendor with the same title and body are equal; a null title or body
        // appears as "null".
        return getVendorItem().getVendorName() + ":" + getTitle() + ":" + getBody();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    public void setAdCallback(AdCallback adCallback) {
        this.adCallback = adCallback;
    }

    /**
     * The ad is no longer on screen: it counts no more impressions or clicks.
     */
    public void stopAd() {
        // Permanent: once stopped, nothing clears it.
        stopped = true;
    }

    public void notifyImpression() {
        // Impressions are dropped with no listener or once the ad is stopped.
        if (listener != null && !stopped) {
            listener.onShown(this);
        }
    }

    public void notifyClicked() {
        if (listener != null && !stopped) {
            listener.onClicked(this);
        }
    }
}
