package net.vallara.ads.adadapter.FakeNetworkAdapter;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.common.util.MapValueReader;

/**
 * Test double of a network (vendor FakeNetwork), led by its item's params: "result: never" never answers,
 * "result: fail" fails, "fails: N" fails the first N loads; else one ad, "delay" ms later on the main looper.
 * Each load is recorded as "placement:name" in LOADS.
 */
public class FakeNetworkAdapter extends AdAdapter {
    /**
     * Static, so it holds the loads of every test in this JVM. loads() filters it by placement.
     */
    public static final List<String> LOADS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted per "placement:name", across all loads of that item.
     */
    private static final Map<String, Integer> attempts = new ConcurrentHashMap<>();

    public FakeNetworkAdapter(Context context, AdNetworkConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

    public static void initializeSDK(Application application, Runnable completeHandler) {
        completeHandler.run();
    }

    @Override
    protected boolean isSdkReady() {
        return true;
    }

    @Override
    protected void onLoad() {
        Map<String, ?> params = config.getParams();
        String key = config.getPlacementName() + ":" + FakeAd.nameOf(config);
        LOADS.add(key);
        // 1 on the first load, 2 on the next. With "fails: 2", loads 1 and 2 fail and load 3 gives
        // an ad.
        int attempt = attempts.merge(key, 1, Integer::sum);
        String result = MapValueReader.getStringOrDefault(params, "", "result");
        if ("never".equals(result)) {
            // Recorded and counted, but nothing is posted, so this load never ends.
            return;
        }
        // "fail" fails every load, whatever "fails" says.
        boolean fail = "fail".equals(result) || attempt <= MapValueReader.getInt(params, 0, "fails");
        // Posted even with delay 0, so the result arrives only after the main looper runs, never
        // inside onLoad.
        handler.postDelayed(() -> {
            if (fail) {
                notifyAdLoadFailed(AdErrors.fromNetworkMessage(config.getVendorName(), "no fill"));
            } else {
                List<FakeAd> ads = new ArrayList<>();
                ads.add(new FakeAd(config));
                notifyAdLoaded(ads);
            }
        }, MapValueReader.getInt(params, 0, "delay"));
    }

    public static class FakeAd extends QuietAd {
        public FakeAd(AdNetworkConfig config) {
            super(config);
        }

        static String nameOf(AdNetworkConfig config) {
            // "?" when the item has no name.
            return MapValueReader.getStringOrDefault(config.getParams(), "?", "name");
        }

        @Override
        public String toString() {
            return nameOf(vendorItem);
        }

        @Override
        public void showAd() {
            // Displayed and then closed at once. A fake ad never reports a click.
            notifyAdDisplayed();
            notifyAdClosed();
        }
    }
}
