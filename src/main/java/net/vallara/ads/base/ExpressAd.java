package net.vallara.ads.base;

/**
 * A banner-like ad whose network makes its view, at a size.
 */
public abstract class ExpressAd extends Ad {

    public ExpressAd(AdNetworkConfig vendorItem) {
        super(vendorItem);
    }

    /**
     * The size the network makes this ad's view at.
     */
    public abstract ExpressAdNetworkConfig.AdSize getSize();
}
