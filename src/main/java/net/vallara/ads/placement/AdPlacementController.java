/*
 * Keeps a per-placement pool of loaded ads, ordered by CPM and then priority, and drives three
 * load strategies that refill it. Ads arrive through onAdsLoaded, are filtered, inserted in rank
 * order and optionally de-duplicated, and fetchAds hands out the best unexpired ones and removes
 * them from the pool. State changes and strategy updates are posted to one shared background
 * Handler thread, and most methods that touch the pool are synchronized on the controller.
 * updateStrategies re-evaluates all three strategies in a fixed order, and a strategy starts only
 * when no strategy ahead of it is running. Preloading is triggered by session events, screen state
 * and connectivity changes, depending on the configured strategy type.
 */
package net.vallara.ads.placement;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.analytics.AdEventReporter;
import net.vallara.ads.common.event.EventCenter;
import net.vallara.ads.common.event.EventReceiver;
import net.vallara.ads.common.session.SessionManager;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.EventData;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.loader.BasicAdLoader;
import net.vallara.ads.loader.LoadStrategy;
import net.vallara.ads.loader.PreemptiveAdLoader;
import net.vallara.ads.loader.PreemptionStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdPlacementController implements LoadStrategy.Listener,
        ScreenConnectivityMonitor.Listener {
    /**
     * Created lazily by getHandler and shared by every controller instance, so posted work from
     * all placements runs one task at a time on a single thread.
     */
    private static Handler handler;

    private PlacementConfig config;
    private Context context;

    /**
     * Fixed priority order of load, higher-CPM, then preemption; canStrategyRun lets a strategy
     * start only when none earlier in this list is running.
     */
    private List<LoadStrategy> strategies;

    /**
     * Loaders waiting for ads; while this list is non-empty, updateLoadStrategy starts the main
     * load strategy whatever the preload settings, and onAdsLoaded serves these loaders from the
     * pool as ads arrive.
     */
    private List<AdLoader> initiativeRequests = new ArrayList<AdLoader>();

    private PreemptiveAdLoader loadStrategy;
    private BasicAdLoader higherCpmStrategy;
    private PreemptionStrategy preemptionStrategy;

    private ConnectivityManager connectivityManager;

    private PlacementManager placementManager;

    /**
     * Recomputed by requestInitiative(null, null) and cleared by refresh; the main load strategy
     * preloads only while it is true.
     */
    private boolean networkAvailable;
    /**
     * Last result of NetworkUtils.isNetworkOnline; it starts false, so the first online report
     * counts as a change.
     */
    private boolean networkOnline;
    /**
     * Ordered from highest to lowest rank, as kept by addAdsToInventory; expired ads can stay here
     * until their expiry callback removes them.
     */
    private LinkedList<Ad> adPool = new LinkedList<Ad>();

    /**
     * Number of ads still wanted under the INITIATIVE strategy; reduced by the net number of ads
     * added and clamped at zero.
     */
    private int pendingInitiativeCount = 0;
    /**
     * CPM floor for the higher-CPM strategy; zero or less means no threshold, and it goes back to
     * -1 whenever pendingInitiativeCount reaches zero.
     */
    private float higherCpmThreshold = -1f;

    /**
     * Notified on the main thread after each successful load; the set doubles as its own lock when
     * it is copied.
     */
    private final Set<PoolListener> poolListeners = new HashSet<PoolListener>();
    /**
     * Any session start or end event re-runs checkFetchTrigger on the handler thread, which
     * decides again whether to preload.
     */
    private EventReceiver sessionReceiver = new EventReceiver() {
        @Override
        public void onEvent(String action, EventData data) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    checkFetchTrigger();
                }
            });
        }
    };

    /**
     * Builds all three strategies up front. For a placement with preload settings it registers for
     * screen and connectivity changes and posts a first trigger check, so preloading can begin
     * before any caller asks for ads.
     */
    public AdPlacementController(Context context, PlacementConfig config,
                                 PlacementManager placementManager) {
        Logger.debug("AcbAdPlacementController  construct  " + this);
        Logger.debug("AcbAdPlacementController  construct  isPreload  " + (config != null && config.getPreload() != null));

        this.config = config;
        this.context = context.getApplicationContext();
        this.placementManager = placementManager;
        initStrategies();

        AdEventReporter.reportDeadAds(this.config);
        if (isEnabled()) {
            ScreenConnectivityMonitor.getInstance().register(this, this.config);

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    checkFetchTrigger();
                }
            });
        }
    }

    /**
     * Runs on the handler thread. A non-null loader is queued as a pending request, while a null
     * loader re-checks the network instead, which is how the triggers in checkFetchTrigger switch
     * preloading on. Either way the strategies are re-evaluated afterwards.
     */
    public void requestInitiative(Context context, final AdLoader adLoader) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adLoader != null) {
                    Logger.debugTagged("AcdAd-Test", adLoader.placementName + ": initiative request");
                    initiativeRequests.add(adLoader);
                } else {
                    networkAvailable = isNetworkAvailable();
                }

                updateStrategies();
            }
        });
    }

    /**
     * Inserts, logs and re-evaluates strategies on the calling thread; unlike onAdsLoaded, it
     * neither serves pending loaders nor notifies pool listeners.
     */
    public void addAds(List<Ad> ads) {
        addAdsToInventory(config.isDeDuplicate(), adPool, ads);

        dumpPool();
        updateStrategies();
    }

    /**
     * Handles a batch from any of the three strategies. Ads are sorted ascending by rank, ads for
     * already-installed apps are dropped when package filtering is on, and the rest join the pool.
     * Pending loaders are then served in queue order: loadMore returns how many ads a loader still
     * needs, a loader that reaches 0 leaves the queue, and serving stops once the pool is empty.
     * Finally, listeners are told on the main thread and the strategies are re-evaluated.
     */
    @Override
    public void onAdsLoaded(LoadStrategy strategy, List<Ad> ads) {

        Logger.debugTagged(getClass().getName(), ((strategy == getLoadStrategy()) ? "LoadStrategy" : "PreemptionStrategy") +
                " loaded " + (ads == null ? 0 : ads.size()) + " ads");

        Collections.sort(ads, new InventoryComparator());

        if (config.isPackageFilter()) {
            filterInstalledPackages(ads);
        }

        addAds(ads);

        Iterator<AdLoader> iterator = initiativeRequests.iterator();

        while (iterator.hasNext() && getPoolSize() != 0) {
            AdLoader adLoader = iterator.next();
            int remainSize = adLoader.loadMore();
            if (remainSize == 0) {
                iterator.remove();
            }
        }

        notifyPoolListeners();

        updateStrategies();
    }

    /**
     * Only a failure of the main load strategy fails the queued loaders: each gets the given
     * error, or a default built by AdErrors.create(20) when none is given, and the queue is
     * emptied. Under INITIATIVE, a failure of the load or higher-CPM strategy also clears the
     * pending count and threshold and stops preloading through refresh.
     */
    @Override
    public void onLoadFailed(LoadStrategy strategy, ErrorInfo error) {
        if (strategy == getLoadStrategy()) {
            Iterator<AdLoader> iterator = initiativeRequests.iterator();
            while (iterator.hasNext()) {
                iterator.next().scheduleFailure(error != null ? error : AdErrors.create(20));
                iterator.remove();
            }
        }

        if ((strategy == getLoadStrategy() || strategy == getHigherCpmStrategy())
                && config.getPreload() != null
                && config.getPreload().getStrategy() == PlacementConfig.InventoryConfig.StrategyType.INITIATIVE) {
            resetInitiative();
        }
    }

    public PlacementConfig getConfig() {
        return config;
    }

    /**
     * A null config is ignored. The swap and everything after it run on the handler thread, so
     * they stay ordered with other posted work.
     */
    public void updateConfig(final PlacementConfig config) {
        if (config == null) {
            return;
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                AdPlacementController.this.config = config;
                Logger.debug("AcbAdPlacementController  updateConfig  isPreload  " + (config != null && config.getPreload() != null));

                // Leaving INITIATIVE mode clears the pending count and threshold, which only that
                // mode uses.
                if ((config.getPreload() != null)
                        && (config.getPreload().getStrategy() != PlacementConfig.InventoryConfig.StrategyType.INITIATIVE)) {
                    resetInitiative();
                }

                // Re-registers the triggers for the new strategy type before the strategies
                // receive the new settings.
                checkFetchTrigger();

                getLoadStrategy().updateConfig(config.getPoolConfig(), config.getLoadStrategy());
                getLoadStrategy().setConfig(config);

                getHigherCpmStrategy().updateConfig(config.getPoolConfig(), config.getLoadStrategy());
                getHigherCpmStrategy().setConfig(config);

                getPreemptionStrategy().setConfig(config.getPoolConfig(), config.getPreemption());
                getPreemptionStrategy().setConfig(config);
            }
        });
    }

    /**
     * Undoes requestInitiative: the loader leaves the queue and is detached from its provider, and
     * the load strategy may stop if nothing else needs it. A null loader changes nothing.
     */
    void cancelInitiative(final AdLoader adLoader) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adLoader != null) {
                    Logger.debugTagged("AcdAd-Test", adLoader.placementName + ": cancelled");
                    initiativeRequests.remove(adLoader);
                    adLoader.detachProvider();
                    updateStrategies();
                }
            }
        });
    }

    /**
     * Repeated reports of the same online state are ignored; only a flip re-runs the trigger
     * check.
     */
    @Override
    public void onConnectivityChanged() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean current = NetworkUtils.isNetworkOnline();

                if (current != networkOnline) {
                    checkFetchTrigger();
                    networkOnline = current;
                }
            }
        });
    }

    /**
     * Only the APP strategy depends on screen state, so other types skip the trigger check
     * entirely.
     */
    @Override
    public void onScreenChanged() {
        if (config.getPreload() != null) {
            if (config.getPreload().getStrategy() == PlacementConfig.InventoryConfig.StrategyType.APP) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        checkFetchTrigger();
                    }
                });
            }
        }
    }

    /**
     * Callable from any thread, and synchronized on the controller like the other pool methods.
     * Walks the pool from the best ad down, skipping expired ads and, when loader de-duplication
     * is on, ads equal to one already picked, and takes at most limit ads. Taken ads get the
     * source tag and leave the pool. A limit below 1 returns an empty list and reports nothing.
     */
    public synchronized List<Ad> fetchAds(int limit, boolean silent, String source) {
        List<Ad> validAds = new ArrayList<Ad>();

        if (limit < 1) {
            return validAds;
        }

        Ad ad;

        for (Iterator<Ad> iterator = adPool.iterator(); iterator.hasNext(); ) {
            ad = iterator.next();
            // Expired ads stay in place; their expiry callback removes and destroys them.
            if (ad.isExpired()) {
                continue;
            }

            if (getConfig().isLoaderDeDuplicate()) {
                if (NetworkUtils.containsAd(validAds, ad)) {
                    if (Logger.checkDebugBuild()) {
                        Logger.debug("Duplicate ad {" + ad.getName() + "}");
                    }
                    continue;
                }
            }
            ad.setSource(source);

            validAds.add(ad);

            if (validAds.size() == limit) {
                break;
            }
        }

        // Removing after the loop keeps the iterator above free of concurrent modification.
        for (Ad adToRemove : validAds) {
            removeAd(adToRemove);
        }

        // Reports three counts: requested, served and missing. For example, limit 3 with 1 ad
        // served reports 3, 1 and 2, and the reason tells whether the main load strategy was still
        // busy.
        if (!silent) {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("placement_name", getConfig().getPlacementName());
            AdEventReporter.sendRepeatedEvent("ad_fetch", paramMap, limit);
            AdEventReporter.sendRepeatedEvent("ad_fetch_success", paramMap, validAds.size());

            String reason = (getLoadStrategy().getState() != LoadStrategy.State.IDLE) ? "ad_fetch_failed_when_loading" : "ad_fetch_failed_loading_finished";
            paramMap.put("reason", reason);
            AdEventReporter.sendRepeatedEvent("ad_fetch_failed", paramMap, limit - validAds.size());
        }

        // The pool shrank, so the strategies are re-evaluated later on the handler thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateStrategies();
            }
        });
        return validAds;
    }

    /**
     * Enabled means the placement has preload settings; a disabled placement never registers
     * triggers and never sees the network as available.
     */
    boolean isEnabled() {
        return getConfig().hasPreload();
    }

    /**
     * Lazily starts one maximum-priority HandlerThread; the static synchronization stops two
     * callers from each creating a thread.
     */
    protected static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("com.acb.loadcontroller.AcbAdPlacementController",
                    Thread.MAX_PRIORITY);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        return handler;
    }


    /**
     * Compares CPM first, then priority, and returns a positive value when lhs ranks higher. An ad
     * at CPM 2.0 with priority 1 against another at CPM 2.0 with priority 1 gives 0.
     */
    private int compareAds(final Ad lhs, final Ad rhs) {

        if (lhs.getCpm() > rhs.getCpm()) {
            return 1;
        } else if (lhs.getCpm() < rhs.getCpm()) {
            return -1;
        }

        if (lhs.getPriority() > rhs.getPriority()) {
            return 1;
        } else if (lhs.getPriority() < rhs.getPriority()) {
            return -1;
        }

        return 0;
    }

    /**
     * Detaches the controller's listeners so a removed ad can no longer call back into the pool. A
     * null argument removes the head, which is the best-ranked ad, and so needs a non-empty pool.
     * Expired ads are reported as discarded and destroyed; unexpired ones are not destroyed here,
     * because fetchAds hands them to its caller.
     */
    private synchronized void removeAd(Ad ad) {

        if (ad != null) {
            ad.setEventListener(null);
            ad.setStatusListener(null);
            adPool.remove(ad);
        } else {
            ad = adPool.get(0);
            ad.setEventListener(null);
            ad.setStatusListener(null);
            adPool.remove(0);
        }

        AdEventReporter.reportAdCount(config, adPool.size());

        if (ad.isExpired()) {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("placement_name", ad.getVendorItem().getPlacementName());
            paramMap.put("vendor", ad.getVendorItem().getVendorName());
            AdEventReporter.putPlacementIds(paramMap, ad.getVendorItem().getPlacementIds());

            paramMap.put("reason", "expired");

            AdEventReporter.sendRepeatedEvent("ad_discard", paramMap, 1);

            ad.destroy();
        }

        if (Logger.checkDebugBuild()) {
            Logger.debugTagged("AdPlacementController Inventory", "Ad Inventory : " + adPool.size() + "   :removed");
        }

        if (Logger.checkDebugBuild() && config != null && config.getPreload() != null) {
            Logger.debugTagged("AcdAd-Test", "remove Ad from inventory. currentInventory=" + adPool.size() +
                    ", inventory=" + config.getPreload().getInventory());
        }

        // The pool changed, so the strategies get another look on the handler thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateStrategies();
            }
        });
    }

    /**
     * Each ad is wired so that closing or expiring it removes it from the pool on the handler
     * thread, has its timers started as the vendor config asks, and is inserted in rank order.
     * With unique set, when an equal ad is already pooled only one of the pair survives: the one
     * with higher CPM, or with higher priority at equal CPM; on a full tie the new ad is dropped.
     */
    private synchronized void addAdsToInventory(boolean unique, List<Ad> inventory,
                                                List<Ad> ads) {
        int oldSize = inventory.size();
        int newSize = oldSize;
        int found;

        for (int i = 0; i < ads.size(); i++) {
            final Ad ad = ads.get(i);
            ad.setEventListener(new Ad.AdEventListener() {

                @Override
                public void onAdShown(Ad ad) {
                }

                @Override
                public void onAdClosed(final Ad ad) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeAd(ad);
                        }
                    });
                }
            });
            ad.setStatusListener(new Ad.AdStatusListener() {

                @Override
                public void onAdExpired(final Ad ad) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeAd(ad);
                        }
                    });
                }
            });

            if (config.getVendorConfig().shouldStartExpiryTimer()) {
                ad.startExpiryTimer();
            }
            if (config.getVendorConfig().shouldStartRefreshTimer()) {
                ad.startRefreshTimer();
            }

            //Insert before the first ad that does not rank above this one.
            for (found = 0; found < inventory.size(); found++) {
                if (compareAds(ad, inventory.get(found)) >= 0) {
                    break;
                }
            }

            // When found equals the size, every pooled ad outranks this one and it goes at the
            // end; found still indexes it for the duplicate check below.
            if (found == inventory.size()) {
                inventory.add(ad);
            } else {
                inventory.add(found, ad);
            }

            if (Logger.checkDebugBuild()) {
                Logger.debugTagged("AcdAd-Test", "add ad(" + ad.getName() + ") into inventory");
            }

            newSize = inventory.size();

            // If no equal ad exists, the scan runs off the end and nothing is removed. If a pooled
            // copy has CPM 1.5 and the new ad has CPM 2.0, found moves to the old copy's index and
            // the old copy is removed.
            if (unique) {
                Ad cur;
                int index;
                for (index = 0; index < inventory.size(); index++) {
                    cur = inventory.get(index);
                    if ((ad != cur) && ad.equals(cur)) {
                        // Keep the better of the two duplicates; otherwise found still points at the new ad.
                        if (ad.getCpm() > cur.getCpm()
                                || !(ad.getCpm() < cur.getCpm()) && ad.getPriority() > cur.getPriority()) {
                            found = index;
                        }
                        break;
                    }
                }

                if (index == inventory.size()) {
                    found = -1;
                }

                // The losing ad is unhooked before it is destroyed, so its callbacks cannot reach
                // removeAd.
                if (found != -1) {
                    cur = inventory.get(found);
                    cur.setEventListener(null);
                    cur.setStatusListener(null);
                    cur.destroy();
                    inventory.remove(found);
                    if (Logger.checkDebugBuild()) {
                        Logger.debugTagged("AcdAd-Test", "remove ad(" + cur.getName() + ") from inventory");
                    }
                    newSize = inventory.size();
                }
            }
        }

        // Net growth, not the number of ads received, pays off the INITIATIVE count: with 3
        // pending, adding 2 ads of which 1 displaces a duplicate gives newSize - oldSize = 1 and
        // leaves 2 pending.
        if (config.getPreload() != null &&
                config.getPreload().getStrategy() == PlacementConfig.InventoryConfig.StrategyType.INITIATIVE) {
            if ((pendingInitiativeCount -= newSize - oldSize) < 0) {
                pendingInitiativeCount = 0;
            }

            // With nothing left pending, the higher-CPM threshold is cleared too.
            if (pendingInitiativeCount == 0) {
                higherCpmThreshold = -1;
            }
        }

        if (Logger.checkDebugBuild() && config != null && config.getPreload() != null) {
            Logger.debugTagged("AcdAd-Test", "add Ad to inventory. currentInventory=" + adPool.size() +
                    ", inventory=" + config.getPreload().getInventory());
        }

        AdEventReporter.reportAdCount(config, adPool.size());
    }

    /**
     * Stricter than NetworkUtils.isNetworkOnline: the network must be connected, not just
     * connecting, and under the Wi-Fi-only setting it must be Wi-Fi. Any failure while reading the
     * network state counts as unavailable. The connectivity manager is cached after the first
     * lookup.
     */
    private boolean isNetworkAvailable() {
        if (!isEnabled()) {
            return false;
        }

        boolean result = false;
        NetworkInfo info = null;

        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) AppContext.getContext().getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            info = connectivityManager.getActiveNetworkInfo();
        } catch (Throwable e) {
        }

        if (info != null && info.isConnected())
            result = !config.isPreloadOnlyInWifi() || info.getType() == ConnectivityManager.TYPE_WIFI;

        return result;
    }

    /**
     * Any runtime failure from the package manager is read as not installed, so the ad is kept.
     */
    private boolean isPackageInstalled(String packageName) {
        final PackageManager packageManager = AppContext.getContext().getPackageManager();

        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A strategy missing from the list gets index -1, so nothing is checked and it may run. The
     * preemption strategy at index 2 is blocked while the load or higher-CPM strategy is running.
     */
    private boolean canStrategyRun(LoadStrategy strategy) {
        int index = 0;

        try {
            index = strategies.indexOf(strategy);
        } catch (Throwable e) {
        }
        for (int i = 0; i < index; i++) {
            LoadStrategy cur = strategies.get(i);
            if (cur.getState() == LoadStrategy.State.RUNNING) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes in place the ads that promote a package already on the device; ads without a package
     * name are kept.
     */
    private void filterInstalledPackages(List<Ad> ads) {
        Ad ad;
        Iterator<Ad> iterator = ads.iterator();

        while (iterator.hasNext()) {
            ad = iterator.next();

            if (!TextUtils.isEmpty(ad.getPackageName())) {
                if (isPackageInstalled(ad.getPackageName())) {
                    iterator.remove();
                    if (Logger.checkDebugBuild()) {
                        Logger.debugTagged("AcdAd-Test", "Remove ad(packageName=" + ad.getPackageName() + ") due to filterPackage");
                    }
                }
            }
        }
    }

    /**
     * The order of adds sets the priority that canStrategyRun enforces.
     */
    private void initStrategies() {
        strategies = new ArrayList<LoadStrategy>();
        strategies.add(getLoadStrategy());
        strategies.add(getHigherCpmStrategy());
        strategies.add(getPreemptionStrategy());
    }

    /**
     * Created once on first use, and only when the config has pool settings; otherwise null is
     * returned.
     */
    private synchronized PreemptiveAdLoader getLoadStrategy() {
        if (loadStrategy == null && config.getPoolConfig() != null) {
            loadStrategy = new PreemptiveAdLoader(config.getPoolConfig(), config.getLoadStrategy());
            loadStrategy.setConfig(config);
            loadStrategy.setListener(this);
        }

        return loadStrategy;
    }

    /**
     * Created lazily like getLoadStrategy, with the same pool and load settings.
     */
    private synchronized BasicAdLoader getHigherCpmStrategy() {
        if (higherCpmStrategy == null && config.getPoolConfig() != null) {
            higherCpmStrategy = new BasicAdLoader(config.getPoolConfig(), config.getLoadStrategy());
            higherCpmStrategy.setConfig(config);
            higherCpmStrategy.setListener(this);
        }

        return higherCpmStrategy;
    }

    /**
     * Unlike the other two, this one is created even without pool settings.
     */
    private synchronized PreemptionStrategy getPreemptionStrategy() {
        if (preemptionStrategy == null) {
            preemptionStrategy = new PreemptionStrategy(context, config.getPoolConfig(),
                    config.getPreemption());
            preemptionStrategy.setConfig(config);
            preemptionStrategy.setListener(this);
        }

        return preemptionStrategy;
    }

    public synchronized int getPoolSize() {
        return adPool.size();
    }

    /**
     * Drops the session receiver first, so it is never registered twice and stays off once the
     * type is no longer SESSION. SESSION and APP either request loading, when a session is active
     * or the screen is on, or stop preloading through refresh. Any other type, INITIATIVE
     * included, returns without changing anything and leaves loading to initiative requests.
     */
    private void checkFetchTrigger() {
        EventCenter.removeListener(sessionReceiver);

        if (config.getPreload() != null) {
            switch (config.getPreload().getStrategy()) {
                case SESSION:
                    EventCenter.addListener("net.acb.diverse.session.SESSION_START", sessionReceiver);
                    EventCenter.addListener("net.acb.diverse.session.SESSION_END", sessionReceiver);

                    if (SessionManager.isActive()) {
                        requestInitiative(null, null);
                        return;
                    }
                    break;
                case APP:
                    PowerManager powerManager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
                    boolean screenOn = false;
                    try {
                        // A failure while reading screen state is treated as screen off.
                        screenOn = powerManager.isScreenOn();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (screenOn) {
                        requestInitiative(null, null);
                        return;
                    }
                    break;
                default:
                    return;
            }
            refresh();
        }
    }

    /**
     * The pool is sorted best first, so the first unexpired ad carries the highest CPM. If every
     * ad has expired, Float.MAX_VALUE is returned.
     */
    private synchronized Float getTopCpm() {
        float topCpm = Float.MAX_VALUE;

        for (Ad ad : adPool) {
            if (!ad.isExpired()) {
                topCpm = ad.getCpm();
                break;
            }
        }

        return topCpm;
    }

    private synchronized boolean isPoolEmpty() {
        return adPool.isEmpty();
    }

    /**
     * Marking the network unavailable stops preloading, unless loaders are waiting.
     */
    private void refresh() {
        networkAvailable = false;

        updateStrategies();
    }

    /**
     * Clears the INITIATIVE bookkeeping, then stops preloading as refresh does.
     */
    private void resetInitiative() {
        pendingInitiativeCount = 0;
        higherCpmThreshold = -1;

        refresh();
    }

    /**
     * Order matters, because each update may change a strategy's state, and canStrategyRun reads
     * that state for the strategies after it.
     */
    private void updateStrategies() {
        updateLoadStrategy();

        updateHigherCpmStrategy();

        updatePreemptionStrategy();
    }

    /**
     * Works out how many ads are wanted. INITIATIVE wants pendingInitiativeCount, unless a
     * positive higher-CPM threshold hands the job to that strategy; other types want the gap to
     * the target, so inventory 5 with 3 pooled gives 2. Waiting loaders make the strategy run even
     * with no network or preload settings, and the type tag records why it runs: loader, preload
     * or auto.
     */
    private void updateLoadStrategy() {
        int fetchNum = 0;

        if (config.getPreload() != null) {
            if (config.getPreload().getStrategy() == PlacementConfig.InventoryConfig.StrategyType.INITIATIVE) {
                fetchNum = (higherCpmThreshold > 0) ? 0 : pendingInitiativeCount;
            } else {
                fetchNum = config.getPreload().getInventory() - adPool.size();
            }
        }

        if ((config.getPreload() == null || !networkAvailable || (networkAvailable && fetchNum <= 0))
                && initiativeRequests.size() == 0) {
            getLoadStrategy().stopLoad();
            if (Logger.checkDebugBuild()) {
                Logger.debugTagged("AdPlacementController", "Stop AdLoad Strategy");
            }
        } else {
            if ((config.getPreload() != null && networkAvailable && fetchNum > 0)
                    || initiativeRequests.size() != 0) {
                String strategyType = (initiativeRequests.size() > 0) ? "loader" :
                (config.getPreload().getStrategy() == PlacementConfig.InventoryConfig.StrategyType.INITIATIVE ?
                        "preload" : "auto");

                getLoadStrategy().setStrategyType(strategyType);

                getLoadStrategy().start(context);
                if (Logger.checkDebugBuild()) {
                    Logger.debugTagged("AdPlacementController", "Start AdLoad Strategy");
                }
            }
        }
    }

    /**
     * Runs only under INITIATIVE, after the load strategy has stopped, while ads are still pending
     * and a positive threshold is set; in any other case it is stopped.
     */
    private void updateHigherCpmStrategy() {
        Logger.debugTagged(getClass().getName(), "higherCPMStrategyModified");
        if (getConfig().getPreload() != null &&
                getConfig().getPreload().getStrategy() == PlacementConfig.InventoryConfig.StrategyType.INITIATIVE &&
                canStrategyRun(getHigherCpmStrategy()) &&
                (pendingInitiativeCount != 0) &&
                (higherCpmThreshold > 0)) {
            getHigherCpmStrategy().start(higherCpmThreshold);
        } else {
            getHigherCpmStrategy().stopLoad();
        }
    }

    /**
     * Started with the pool's best unexpired CPM, so it needs a non-empty pool and both earlier
     * strategies idle.
     */
    private void updatePreemptionStrategy() {
        Logger.debugTagged(getClass().getName(), "preemptionStrategyModified");
        if (getConfig().getPreemption().isEnable() &&
                canStrategyRun(getPreemptionStrategy()) &&
                !isPoolEmpty()) {
            getPreemptionStrategy().startLoad(getTopCpm());
        } else {
            getPreemptionStrategy().stopLoad();
        }
    }

    /**
     * Builds the listing only when logging is enabled.
     */
    private synchronized void dumpPool() {
        if (Logger.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("Ads in Pool : \n");
            for (Ad ad : adPool) {
                stringBuilder.append(String.format("(vendor = %s, CPM = %f)\n", ad.getVendorItem().getVendorName(), ad.getCpm()));
            }

            Logger.debugTagged(getClass().getName(), stringBuilder.toString());
        }
    }

    /**
     * Listeners run on the main thread. The set is copied under its own lock, so a callback that
     * adds or removes a listener does not change the current round.
     */
    private void notifyPoolListeners() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<PoolListener> listeners;
                synchronized (poolListeners) {
                    listeners = new HashSet<PoolListener>(poolListeners);
                }
                for (PoolListener listener : listeners) {
                    listener.onPoolChanged();
                }
            }
        });
    }


    /**
     * Called on the main thread after each successful batch load.
     */
    public interface PoolListener {
        void onPoolChanged();
    }

    /**
     * Sorts ascending by rank, so Collections.sort puts the lowest CPM first.
     */
    private class InventoryComparator implements Comparator<Ad> {
        @Override
        public int compare(Ad lhs, Ad rhs) {
            return compareAds(lhs, rhs);
        }
    }
}
