package net.vallara.ads.base;

/**
 * The view that holds an ad shown as an interstitial, and its layouts.
 */
public class ContainerView {

    /**
     * A layout of the container, by placement and ad type.
     */
    public static class Layout {
    }
}
