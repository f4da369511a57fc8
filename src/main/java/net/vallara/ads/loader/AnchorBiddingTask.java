/*
 * Wraps one ad that has already loaded as a vendor task that needs no adapter, so the owning
 * LoadTask can report that ad straight away with the ads of its group.
 */
package net.vallara.ads.loader;

import android.content.Context;

import java.util.ArrayList;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.common.util.Logger;

public class AnchorBiddingTask extends SingleVendorTask {

    public AnchorBiddingTask(Context context, AdNetworkConfig vendorItem, Ad ad) {
        super(context, vendorItem);
        // The inherited ads list is seeded here, so getAds returns this one ad once succeed runs.
        ads = new ArrayList<Ad>();
        ads.add(ad);
    }

    @Override
    protected void loadFromAdapter() {
        Logger.verbose("biddingTest", "Anchor Bidding Task executed. Returns immediately.");
        // Skips the adapter and succeeds at once, so the LoadTask listener gets the seeded ad in
        // the same call.
        succeed();
    }
}
