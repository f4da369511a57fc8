package net.vallara.ads.loader;

import android.content.Context;

import java.util.ArrayList;

import net.vallara.ads.base.Ad2;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.common.util.Logger;

public class AnchorBiddingTask extends SingleVendorTask {

    public AnchorBiddingTask(Context context, AdNetworkConfig vendorItem, Ad2 ad2) {
        super(context, vendorItem);
        ads = new ArrayList<Ad2>();
        ads.add(ad2);
    }

    @Override
    protected void loadFromAdapter() {
        Logger.verbose("biddingTest", "Anchor Bidding Task executed. Returns immediately.");
        succeed();
    }
}
