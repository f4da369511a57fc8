package net.vallara.ads.loader;

import android.content.Context;

import net.vallara.ads.base.Ad2;
import net.vallara.ads.base.AdNetworkConfig;

public class BiddingTask extends LoadTask {
    protected BiddingTask(Context context, AdNetworkConfig vendorItem, Ad2 ad2) {
        super(new AnchorBiddingTask(context, vendorItem, ad2), vendorItem);
        setTag("bidding");
    }
}
