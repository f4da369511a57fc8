package net.vallara.ads;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.Loopers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.vallara.AppCore;
import net.vallara.ads.adadapter.FakeNetworkAdapter.FakeNetworkAdapter;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.QuietAd;
import net.vallara.ads.base.RewardVideoAd;
import net.vallara.ads.common.prefs.PrefsManager;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.interstitialad.InterstitialLoader;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.ads.reward.RewardAdManager;
import net.vallara.ads.reward.RewardedAd;

import org.robolectric.RuntimeEnvironment;
import org.yaml.snakeyaml.Yaml;

/** Shared steps of the ads tests: the SDK started on test placements, loads and what ads tell, loopers. */
public final class Ads {
    private Ads() {
    }

    /**
     * Writes the interstitial placements (YAML, as in the config file), starts the SDK, activates them.
     * Activating changes the config, whose reload stops a running round: the screen stays off until
     * the reload is done, so that app placements start loading after it.
     */
    public static void start(String placementsYaml) {
        // An empty YAML loads as null; the keySet() call below then throws.
        Map<String, ?> placements = put("interstitialAds", placementsYaml);
        AppCore.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Saved so the screen ends as the test had it, not always on.
        boolean screenOn = power().isInteractive();
        setScreen(false);
        InterstitialAdManager.getInstance().activatePlacements(placements.keySet().toArray(new String[0]));
        // Both passes run while the screen is still off, so the reload is done before setScreen
        // restores it.
        Loopers.idleAll();
        Loopers.idleAll();
        setScreen(screenOn);
    }

    /** Writes a section of the config (YAML, as in the config file); returns its values. */
    public static Map<String, ?> put(String section, String yaml) {
        // Takes the top-level YAML mapping. Text that is not a mapping cannot be used as the Map.
        Map<String, ?> values = new Yaml().load(yaml);
        AppFramework.getConfig().put(section, values);
        return values;
    }

    private static PowerManager power() {
        return (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Sets both sides. isInteractive() reads the shadow's flag, and receivers only hear the
     * broadcast. Either one alone leaves the other stale.
     */
    public static void setScreen(boolean on) {
        shadowOf(power()).setIsInteractive(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Starts the SDK on a device whose sampling rate is given, with dead ads left by the last run in
     * the pool of placement "Events" (initiative, one fake item); returns the events that reach the app.
     */
    public static List<String> startWithEvents(int deviceSamplingRate, int deadAds) {
        // Written before start so the SDK reads them at startup. AdEventsTest compares this rate
        // with the config's flurrySamplingRate of 10.
        PrefsManager.getInstance().putInt("PREF_KEY_FLURRY_DEVICE_SAMPLING", deviceSamplingRate);
        PrefsManager.getInstance().putInt("AdsCount_Events", deadAds);
        // Copy-on-write, so the test can read the list while the listener adds to it.
        List<String> events = new CopyOnWriteArrayList<>();
        AppCore.getInstance().setMode("debug");
        AppCore.getInstance().setEventListener((name, params) -> {
            // One entry per param, as "name key=value", for example "AcbAdEvent_AppLoadAd
            // load=Events". An event with no params adds nothing.
            for (String key : params.keySet()) {
                events.add(name + " " + key + "=" + params.getString(key));
            }
        });
        // A single item named "a", so each load gives at most one ad.
        start("Events:\n    preload: {strategy: initiative, inventory: 1}\n"
                + "    serialList:\n      - {vendor: FakeNetwork, cpm: 1, name: a}\n");
        return events;
    }

    public static AdPlacementController controller(String placement) {
        return InterstitialAdManager.getInstance().createAdProvider(RuntimeEnvironment.getApplication(), placement);
    }

    /** Names of the fake items of a placement, in the order their loads started. */
    public static List<String> loads(String placement) {
        List<String> names = new ArrayList<>();
        // A synchronizedList must be locked by hand while iterating. Otherwise an add from another
        // thread can break the loop.
        synchronized (FakeNetworkAdapter.LOADS) {
            for (String load : FakeNetworkAdapter.LOADS) {
                // The ":" keeps placement "Event" from matching "Events:a". "Events:a" gives "a".
                if (load.startsWith(placement + ":")) {
                    names.add(load.substring(placement.length() + 1));
                }
            }
        }
        return names;
    }

    public static List<String> names(List<? extends Ad> ads) {
        // Uses toString(), which for a FakeAd is its item's name. A null entry gives "null".
        return ads.stream().map(String::valueOf).collect(Collectors.toList());
    }

    /** A loader's request and what it got: the ads, then its end (error null when all came). */
    public static class Load implements InterstitialLoader.Callback, RewardedAd.LoadListener {
        public final List<Ad> ads = new CopyOnWriteArrayList<>();
        /**
         * Volatile so the runUntil condition sees writes made by the callbacks.
         */
        public volatile boolean finished;
        public volatile ErrorInfo error;

        /** Requests interstitials. */
        public static Load request(String placement, int count) {
            Load load = new Load();
            InterstitialAdManager.newLoader(placement).load(count, load);
            return load;
        }

        public static Load requestVideos(String placement, int count) {
            Load load = new Load();
            RewardAdManager.getPlacement(placement).load(count, load);
            return load;
        }

        /** Runs the loopers until the load has ended; returns it. */
        public Load awaitEnd() {
            // Only onLoadFailed and onError set finished. A load that never reports its end keeps
            // this running.
            Loopers.runUntil(() -> finished);
            return this;
        }

        @Override
        public void onAdsLoaded(InterstitialLoader loader, List<QuietAd> loaded) {
            ads.addAll(loaded);
        }

        @Override
        public void onLoadFailed(InterstitialLoader loader, ErrorInfo errorInfo) {
            // The error is written before finished. A reader that sees finished also sees the
            // error, which is null on success.
            error = errorInfo;
            finished = true;
        }

        @Override
        public void onLoaded(RewardedAd loader, List<RewardVideoAd> loaded) {
            ads.addAll(loaded);
        }

        @Override
        public void onError(RewardedAd loader, ErrorInfo errorInfo) {
            // The loader argument is not used, so passing null loses nothing.
            onLoadFailed(null, errorInfo);
        }
    }

    /** What an interstitial or a rewarded video tells its listener, in order. */
    public static class Events implements QuietAd.Listener, RewardVideoAd.Listener {
        public final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onAdShown() {
            heard.add("shown");
        }

        @Override
        public void onAdClicked() {
            heard.add("clicked");
        }

        @Override
        public void onRewarded(int rewardAmount) {
            heard.add("rewarded " + rewardAmount);
        }

        @Override
        public void onAdClosed() {
            heard.add("closed");
        }
    }
}
