/*
 * Holds the config of one network item of an express placement. create first runs the base
 * AdNetworkConfig.create on the same arguments and builds an ExpressAdNetworkConfig only if that
 * call returns non-null; the base object itself is then discarded. The nested AdSize holds a fixed
 * width and height, and FlashButtonConfig holds settings that are filled in through setters.
 */
package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.placement.PlacementConfig;

/**
 * A network item of an express (banner-like) placement.
 */
public class ExpressAdNetworkConfig extends AdNetworkConfig {

    /**
     * The constructor is protected, so code outside this package and its subclasses gets instances
     * only through create.
     */
    protected ExpressAdNetworkConfig(Map<String, ?> params, String placementName, PlacementConfig.VendorCommonConfig vendorConfig) {
        super(params, placementName, vendorConfig);
    }

    public static AdNetworkConfig create(Map<String, ?> params, String placementName, PlacementConfig.VendorCommonConfig vendorConfig) {
        // A null from the base factory is passed on as null, so callers get null under exactly the
        // same conditions as with AdNetworkConfig.create.
        return AdNetworkConfig.create(params, placementName, vendorConfig) == null ? null
                : new ExpressAdNetworkConfig(params, placementName, vendorConfig);
    }

    public static class AdSize {
        private final int width;
        private final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * The class has setters only. Its fields keep the Java defaults, false, false, 0 and 0, until
     * they are set.
     */
    public static class FlashButtonConfig {
        private boolean enabled;
        private boolean needBubble;
        private int animationCount;
        private long animationInterval;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setNeedBubble(boolean needBubble) {
            this.needBubble = needBubble;
        }

        public void setAnimationCount(int animationCount) {
            this.animationCount = animationCount;
        }

        public void setAnimationInterval(long animationInterval) {
            this.animationInterval = animationInterval;
        }
    }
}
