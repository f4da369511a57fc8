/*
 * Parses one ad placement's settings from a nested map into holder objects. parseConfig reads the
 * "preload", "preemption", "loadStrategy" and "standby" sections, the pool's serial and parallel
 * lists, and the flat flags. It builds VendorCommonConfig before PoolConfig because every pool
 * item is created with it. PoolConfig turns each list entry into an AdNetworkConfig, drops entries
 * whose OS-version rules reject the running device, and sorts the rest by priority. Absent keys
 * take defaults, several sections also replace negative numbers with defaults, and subclasses can
 * swap the vendor, pool and item types through the protected create hooks.
 */
package net.vallara.ads.placement;

import static net.vallara.ads.common.util.MapValueReader.getBoolean;
import static net.vallara.ads.common.util.MapValueReader.getInt;
import static net.vallara.ads.common.util.MapValueReader.getList;
import static net.vallara.ads.common.util.MapValueReader.getMap;
import static net.vallara.ads.common.util.MapValueReader.getStringOrDefault;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.Policy;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.util.Logger;

public class PlacementConfig {
    private String placementName;
    /**
     * Null when InventoryConfig.create receives no map for "preload"; hasPreload tests exactly
     * this.
     */
    private InventoryConfig preload;
    private boolean preloadDone;
    private StandbyConfig standby;
    private PoolConfig poolConfig;
    private VendorCommonConfig vendorConfig;
    private LoadStrategyConfig loadStrategy;
    private PreemptionConfig preemption;
    private boolean deDuplicate;
    private boolean loaderDeDuplicate;
    private boolean preloadOnlyInWifi;
    private boolean packageFilter;
    private boolean strictMinShowTime;
    /**
     * Read with a default of 0 and not range-checked.
     */
    private int loadTimeoutInSecond;

    /**
     * The constructor calls the overridable parseConfig, so overrides of it and of the create
     * hooks run before a subclass's own field initializers.
     */
    protected PlacementConfig(String placementName, Map<String, ?> conf) {
        this.placementName = placementName;
        this.parseConfig(this.placementName, conf);
    }

    /**
     * Returns true when an item should be skipped for the given device value, matching by
     * case-insensitive prefix against keyPrefix+"Filter" and keyPrefix+"Exception". A non-empty
     * filter list acts as an allow list: a match returns false (keep), no match returns true
     * (skip), and the exception list is ignored. Otherwise the exception list acts as a block
     * list, where a match returns true. Example with candidate "8.1.0": filter ["8"] keeps it,
     * filter ["9"] skips it, no filter with exception ["8"] skips it, and neither list keeps it.
     * Non-string entries are ignored.
     */
    private static boolean checkFilter(Map<String, ?> conf, String keyPrefix, String candidate) {
        String filterKey = keyPrefix + "Filter";
        String exceptionKey = keyPrefix + "Exception";

        candidate = candidate.toUpperCase();

        List filterList = getList(conf, filterKey);
        List exceptionList = getList(conf, exceptionKey);

        boolean hasInFilter = filterList != null && filterList.size() > 0;

        if (hasInFilter) {
            for (Object obj : filterList) {
                if (obj instanceof String) {
                    String filter = (String) obj;
                    filter = filter.toUpperCase();
                    if (candidate.startsWith(filter)) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            if (exceptionList != null && exceptionList.size() > 0) {
                for (Object obj : exceptionList) {
                    if (obj instanceof String) {
                        String exception = (String) obj;
                        exception = exception.toUpperCase();
                        if (candidate.startsWith(exception)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Returns null instead of a config for a null or empty map, so callers must check before use.
     */
    public static PlacementConfig create(String placementName, Map<String, ?> conf) {
        if (conf == null || conf.size() == 0) {
            return null;
        }
        return new PlacementConfig(placementName, conf);
    }

    protected VendorCommonConfig createVendorConfig(Map<String, ?> root) {
        return new VendorCommonConfig(root);
    }

    protected PoolConfig createPoolConfig(String placementName, Map<String, ?> root, VendorCommonConfig vendorConfig) {
        return new PoolConfig(root, placementName, vendorConfig);
    }

    /**
     * vendorConfig must be built before createPoolConfig, which receives it. strictMinShowTime is
     * the one root flag here that defaults to true.
     */
    protected void parseConfig(String placementName, Map<String, ?> root) {

        preloadDone = false;

        this.preload = InventoryConfig.create(getMap(root, "preload"));
        this.preemption = new PreemptionConfig(getMap(root, "preemption"));
        this.loadStrategy = new LoadStrategyConfig(getMap(root, "loadStrategy"));
        this.vendorConfig = createVendorConfig(root);
        this.standby = new StandbyConfig(getMap(root, "standby"));
        this.poolConfig = createPoolConfig(placementName, root, this.vendorConfig);
        this.deDuplicate = getBoolean(root, false, "deDuplicate");
        this.loaderDeDuplicate = getBoolean(root, false, "loaderDeDuplicate");

        this.preloadOnlyInWifi = getBoolean(root, false, "preloadOnlyInWifi");
        this.packageFilter = getBoolean(root, false, "packageFilter");
        this.strictMinShowTime = getBoolean(root, true, "strictMinShowTime");
        this.loadTimeoutInSecond = getInt(root, 0, "loadTimeoutInSecond");
    }

    public boolean isPackageFilter() {
        return this.packageFilter;
    }

    public boolean isPreloadOnlyInWifi() {
        return this.preloadOnlyInWifi;
    }

    public PreemptionConfig getPreemption() {
        return this.preemption;
    }

    public LoadStrategyConfig getLoadStrategy() {
        return this.loadStrategy;
    }

    public boolean isDeDuplicate() {
        return this.deDuplicate;
    }

    public boolean isLoaderDeDuplicate() {
        return this.loaderDeDuplicate;
    }

    public PoolConfig getPoolConfig() {
        return this.poolConfig;
    }

    public InventoryConfig getPreload() {
        return this.preload;
    }

    public VendorCommonConfig getVendorConfig() {
        return this.vendorConfig;
    }

    public String getPlacementName() {
        return this.placementName;
    }

    public StandbyConfig getStandby() {
        return standby;
    }

    public int getLoadTimeoutInSecond() {
        return this.loadTimeoutInSecond;
    }

    /**
     * True exactly when InventoryConfig.create received a non-null "preload" map.
     */
    public boolean hasPreload() {
        return this.preload != null;
    }

    @Override
    public String toString() {
        // Prints a subset of the fields; preemption, load strategy, standby, vendor settings and
        // the timeout are left out.
        return super.toString() + ": { " +
                "\n\tpreload=" + this.preload +
                "\n\tpoolConfig=" + this.poolConfig +
                "\n\tdeDuplicate=" + this.deDuplicate +
                "\n\tloaderDeDuplicate=" + this.loaderDeDuplicate +
                "\n\tpreloadOnlyInWifi=" + this.preloadOnlyInWifi +
                "\n\tpackageFilter=" + this.packageFilter +
                "\n\tstrictMinShowTime=" + this.strictMinShowTime +
                "\n}";
    }

    /**
     * Preemption retry schedule. A negative value is replaced by the same default used when the
     * key is absent, not clamped to zero: roundGapInSecond -3 becomes 20, maxRetryNumber -1
     * becomes 5, and startDelayInSecond -10 becomes 0. Preemption stays disabled unless "enable"
     * is true.
     */
    public static class PreemptionConfig {
        private int roundGapInSecond;
        private int maxRetryNumber;
        private int startDelayInSecond;
        private boolean enable;

        private PreemptionConfig(Map<String, ?> map) {
            this.roundGapInSecond = getInt(map, 20, "roundGapInSecond");
            if (this.roundGapInSecond < 0) {
                this.roundGapInSecond = 20;
            }

            this.maxRetryNumber = getInt(map, 5, "maxRetryNumber");
            if (this.maxRetryNumber < 0) {
                this.maxRetryNumber = 5;
            }

            this.startDelayInSecond = getInt(map, 0, "startDelayInSecond");
            if (this.startDelayInSecond < 0) {
                this.startDelayInSecond = 0;
            }

            this.enable = getBoolean(map, false, "enable");
        }

        public int getRoundGapInSecond() {
            return this.roundGapInSecond;
        }

        public int getMaxRetryNumber() {
            return this.maxRetryNumber;
        }

        public int getStartDelayInSecond() {
            return this.startDelayInSecond;
        }

        public boolean isEnable() {
            return this.enable;
        }
    }

    /**
     * Both values default to 0 and pass through unchecked, negatives included.
     */
    public static class LoadStrategyConfig {
        private int loadLimit = 0;
        private int loadCount = 0;

        private LoadStrategyConfig(Map<String, ?> map) {
            this.loadLimit = getInt(map, 0, "loadLimit");
            this.loadCount = getInt(map, 0, "loadCount");
        }

        public int getLoadLimit() {
            return loadLimit;
        }

        public int getLoadCount() {
            return loadCount;
        }
    }

    /**
     * Preload settings: a strategy and an inventory count clamped to at least 0, so -2 becomes 0.
     */
    public static class InventoryConfig {
        private StrategyType strategy;
        private int inventory;

        private InventoryConfig(Map<String, ?> map) {
            // An absent strategy reads as "", which fromString maps to SESSION and reports as a
            // Firebase event.
            String strat = getStringOrDefault(map, "", "strategy");
            this.strategy = StrategyType.fromString(strat);

            this.inventory = getInt(map, 0, "inventory");
            if (this.inventory < 0) {
                this.inventory = 0;
            }
        }

        static InventoryConfig create(Map<String, ?> map) {
            if (map == null) {
                return null;
            }
            return new InventoryConfig(map);
        }

        public StrategyType getStrategy() {
            return strategy;
        }

        public int getInventory() {
            return inventory;
        }

        @Override
        public String toString() {
            return super.toString() + ": {" +
                    "\n\tinventory=" + inventory +
                    "\n\tstrategy=" + strategy +
                    "\n}";
        }

        public enum StrategyType {
            SESSION, APP, INITIATIVE;
            /**
             * Keys are the upper-cased constant names, filled once by the static block below. The
             * field is declared before that block so it is non-null when the loop runs.
             */
            private static final HashMap<String, StrategyType> lookup = new HashMap<>();

            static {
                for (StrategyType type : StrategyType.values()) {
                    lookup.put(type.toString().toUpperCase(), type);
                }
            }

            /**
             * The lookup ignores case, so "app" and "App" both give APP. Any unknown value, the
             * empty string included, falls back to SESSION and logs the "AcbAdEvent_StrategyEmpty"
             * event on every call.
             */
            public static StrategyType fromString(String value) {
                StrategyType result = lookup.get(value.toUpperCase(Locale.ROOT));
                if (result == null) {
                    result = SESSION;
                    FirebaseEventLogger.logFirebaseEvent("AcbAdEvent_StrategyEmpty", "strategy_empty", "strategy is empty");
                }
                return result;
            }
        }
    }

    /**
     * The map keys differ from the field names: "count", "enable" and "delayInSecond". All default
     * to 0 or false, with no range checks.
     */
    public static class StandbyConfig {
        private int standbyCount = 0;
        private boolean enabled = false;
        private int delaySeconds = 0;

        private StandbyConfig(Map<String, ?> map) {
            this.standbyCount = getInt(map, 0, "count");
            this.enabled = getBoolean(map, false, "enable");
            this.delaySeconds = getInt(map, 0, "delayInSecond");
        }

        public int getDelaySeconds() {
            return this.delaySeconds;
        }

        public int getStandbyCount() {
            return this.standbyCount;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    public static class PoolConfig {
        /**
         * After parseConfig both lists are non-null and sorted by descending priority, though
         * either may be empty.
         */
        private List<AdNetworkConfig> serialList;
        private List<AdNetworkConfig> parallelList;

        private int parallelCount;
        private int tempInventoryTime;
        private String placementName;

        protected PoolConfig(Map<String, ?> root, String placementName, VendorCommonConfig vendorConfig) {
            this.placementName = placementName;
            this.parseConfig(root, placementName, vendorConfig);
        }

        /**
         * Builds the items under listKey in three steps. It skips entries whose
         * "osVersionFilter"/"osVersionException" rules reject Build.VERSION.RELEASE (see
         * checkFilter), creates the rest through createAdItem and drops nulls, then sorts. Each
         * list element must be a map, or the cast throws ClassCastException out of the
         * constructor. A missing list yields an empty list.
         */
        private List<AdNetworkConfig> loadAdItems(Map<String, ?> root, String listKey, VendorCommonConfig vendorConfig) {
            List adItems = getList(root, listKey);
            List<AdNetworkConfig> items = new ArrayList<>();

            String osVersion = Build.VERSION.RELEASE;
            if (adItems != null) {
                for (Object obj : adItems) {
                    Map<String, ?> adItemConf = (Map<String, ?>) obj;
                    boolean filtered = checkFilter(adItemConf, "osVersion", osVersion);
                    if (filtered) {
                        continue;
                    }

                    AdNetworkConfig item = this.createAdItem(adItemConf, placementName, vendorConfig);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }

            // Higher priority comes first: the comparator returns 1 when k2 outranks k1.
            // Collections.sort is stable, so equal priorities keep their config order; priorities
            // 1, 5, 3 end up as 5, 3, 1.
            Collections.sort(items, new Comparator<AdNetworkConfig>() {
                @Override
                public int compare(AdNetworkConfig k1, AdNetworkConfig k2) {
                    if (k2.getPriority() == k1.getPriority()) {
                        return 0;
                    } else if (k2.getPriority() > k1.getPriority()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            return items;
        }

        /**
         * Probes the listed banner adapter classes and stops at the first one that loads. If one
         * loads, any serial or parallel item whose vendor name contains "express" in any case
         * makes it throw RuntimeException, except a name that is exactly "admobnativeexpress". If
         * no class loads, no vendor name is inspected.
         */
        private void checkBannerAdapters() {
            String[] bannerAdapterClassName = new String[]{"net.vallara.ads.adadapter.AdmobBannerAdapter.AdmobBannerAdapter",
                    "net.vallara.ads.adadapter.AdxBannerAdapter.AdxBannerAdapter", "net.vallara.ads.adadapter.InneractiveBannerAdapter.InneractiveBannerAdapter",
                    "net.vallara.ads.adadapter.MopubBannerAdapter.MopubBannerAdapter", "net.vallara.ads.adadapter.NexageBannerAdapter.NexageBannerAdapter",
                    "net.vallara.ads.adadapter.AmazonBannerAdapter.AmazonBannerAdapter"};

            boolean hasBannerAdapter = false;

            for (String bannerAdapter : bannerAdapterClassName) {
                try {
                    Class.forName(bannerAdapter);
                    hasBannerAdapter = true;
                    break;
                } catch (ClassNotFoundException e) {
                    // adapter not bundled, try the next one
                }
            }
            if (hasBannerAdapter) {
                List<AdNetworkConfig> adConfigList = new ArrayList<>();
                adConfigList.addAll(this.serialList);
                adConfigList.addAll(this.parallelList);
                for (AdNetworkConfig adNetworkConfig : adConfigList) {
                    if (!TextUtils.isEmpty(adNetworkConfig.getVendorName()) && adNetworkConfig.getVendorName().toLowerCase().contains("express") && !adNetworkConfig.getVendorName().toLowerCase().equals("admobnativeexpress")) {
                        throw new RuntimeException("Placement: " + this.getPlacementName() + " has banner aditem, so remove all the express aditem!");
                    }
                }
            }
        }

        public String getPlacementName() {
            return placementName;
        }

        protected void parseConfig(Map<String, ?> root, String placementName, VendorCommonConfig vendorConfig) {
            // Both lists must exist before checkBannerAdapters, which scans them together.
            this.serialList = loadAdItems(root, "serialList", vendorConfig);
            this.parallelList = loadAdItems(root, "parallelList", vendorConfig);

            this.parallelCount = getInt(root, 0, "parallelCount");
            this.tempInventoryTime = getInt(root, 0, "tempInventoryTime");
            // A missing or non-positive parallelCount becomes a third of the parallel list size,
            // rounded half up, with a floor of 1. For example, 7 items give 2, 5 items give 2
            // (1.67 rounds up), 1 item gives 0 and then 1, and an empty list gives 1.
            if (this.parallelCount <= 0) {
                this.parallelCount = Math.round((float) this.parallelList.size() / 3);
                if (this.parallelCount <= 0) {
                    this.parallelCount = 1;
                }
                if (Logger.checkDebugBuild()) {
                    Logger.debugTagged("AcdAd-Test", "ParallelCount: " + this.parallelCount);
                }
            }

            // The banner/express check runs only when logging is enabled, so the same config can
            // throw here in one build and load silently in another.
            if (Logger.isEnabled()) {
                checkBannerAdapters();
            }
        }

        public List<AdNetworkConfig> getSerialList() {
            return this.serialList;
        }

        /**
         * Subclass hook; returning null drops the entry from its list.
         */
        protected AdNetworkConfig createAdItem(Map<String, ?> root, String placementName, VendorCommonConfig vendorConfig) {
            return AdNetworkConfig.create(root, placementName, vendorConfig);
        }

        public List<AdNetworkConfig> getParallelList() {
            return this.parallelList;
        }

        public int getParallelCount() {
            return this.parallelCount;
        }

        public int getTempInventoryTime() {
            return tempInventoryTime;
        }

        @Override
        public String toString() {
            return super.toString() + ": { " +
                    "\n\tparallelCount=" + this.parallelCount +
                    "\n\ttempInventoryTime=" + this.tempInventoryTime +
                    "\n\tparallelList=" + this.parallelList +
                    "\n\tserialList=" + this.serialList +
                    "\n}";
        }

    }

    /**
     * Settings shared by every ad item of the placement. The expiry timer defaults to on and the
     * refresh timer to off.
     */
    public static class VendorCommonConfig {
        private boolean isPreCacheIcon;
        private boolean isPreCacheImage;
        private boolean isPreCacheVideo;
        private int delayClickableInMillisSecond;
        private Policy policy;
        private boolean startExpiryTimer;
        private boolean startRefreshTimer;

        protected VendorCommonConfig(Map<String, ?> map) {
            this.isPreCacheIcon = getBoolean(map, false, "preCacheIcon");
            this.isPreCacheImage = getBoolean(map, false, "preCacheImage");
            this.isPreCacheVideo = getBoolean(map, false, "preCacheVideo");
            this.delayClickableInMillisSecond = getInt(map, 0, "delayClickableInMillisSecond");
            // The "policy" sub-map is passed to Policy.create as read.
            this.policy = Policy.create(getMap(map, "policy"));
            this.startExpiryTimer = getBoolean(map, true, "expiryTimer");
            this.startRefreshTimer = getBoolean(map, false, "refreshTimer");
        }

        public boolean shouldStartExpiryTimer() {
            return startExpiryTimer;
        }

        public boolean shouldStartRefreshTimer() {
            return startRefreshTimer;
        }

        public boolean isPreCacheIconEnabled() {
            return isPreCacheIcon;
        }

        public boolean isPreCacheImageEnabled() {
            return isPreCacheImage;
        }

        public Policy getPolicy() {
            return policy;
        }

        @Override
        public String toString() {
            // Leaves out the policy and the two timer flags.
            return "AcbVenderCommonConfig{" +
                    "isPreCacheIcon=" + isPreCacheIcon +
                    ", isPreCacheImage=" + isPreCacheImage +
                    ", isPreCacheVideo=" + isPreCacheVideo +
                    ", delayClickableInMillisSecond=" + delayClickableInMillisSecond +
                    '}';
        }
    }
}
