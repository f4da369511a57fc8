// Stand-in for the Fabric SDK (io.fabric.sdk.android): a plain replacement for a vendor service that can't be had here.
package io.fabric.sdk.android;

/**
 * Base class of the kits handed to {@link Fabric.Builder#kits(Kit...)}.
 */
public abstract class Kit {
}
