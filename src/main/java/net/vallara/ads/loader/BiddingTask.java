/*
 * A LoadTask tagged "bidding" whose group is an AnchorBiddingTask, so it finishes with the given
 * ad as soon as it runs.
 */
package net.vallara.ads.loader;

import android.content.Context;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdNetworkConfig;

public class BiddingTask extends LoadTask {
    protected BiddingTask(Context context, AdNetworkConfig vendorItem, Ad ad) {
        super(new AnchorBiddingTask(context, vendorItem, ad), vendorItem);
        // PreemptionStrategy.stopLoad removes queued tasks by this tag.
        setTag("bidding");
    }
}
