package net.vallara.ads.base;

/**
 * A native ad: its parts are laid out by the app.
 */
public abstract class AdObject extends Ad2 {

    public AdObject(AdNetworkConfig vendorItem) {
        super(vendorItem);
    }
}
