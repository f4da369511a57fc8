package net.vallara.ads.base;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.MapValueReader;
import net.vallara.ads.placement.PlacementConfig;

/**
 * One network item of a placement's pool: the vendor whose adapter loads it, its placement ids,
 * cpm and priority, as the app's config gives them.
 */
public class AdNetworkConfig {
    private final Map<String, ?> params;
    private final String placementName;
    private final String vendorName;
    private final String[] placementIds;
    private final float cpm;
    private final int priority;
    private final int instanceCount;
    private final int eventRepeatCount;
    private final String bidType;
    private final String requestInfo;
    private int expireSeconds;

    protected AdNetworkConfig(Map<String, ?> params, String placementName, PlacementConfig.VendorCommonConfig vendorConfig) {
        this.params = params;
        this.placementName = placementName;
        this.vendorName = MapValueReader.getString(params, "vendor");
        List<String> ids = new ArrayList<>();
        List<?> idList = MapValueReader.getList(params, "placementIds");
        if (idList != null) {
            for (Object id : idList) {
                // Null and empty ids are skipped; other values are kept as text, so the number 123
                // becomes "123".
                if (id != null && !TextUtils.isEmpty(id.toString())) {
                    ids.add(id.toString());
                }
            }
        }
        // With no placementIds the array is empty, never null.
        this.placementIds = ids.toArray(new String[0]);
        this.cpm = MapValueReader.getFloat(params, 0f, "cpm");
        this.priority = MapValueReader.getInt(params, 0, "priority");
        // At least 1: an instanceCount of 0 or less becomes 1.
        this.instanceCount = Math.max(1, MapValueReader.getInt(params, 1, "instanceCount"));
        this.eventRepeatCount = MapValueReader.getInt(params, 1, "eventRepeatCount");
        // Absent values become "", not null.
        this.bidType = MapValueReader.getStringOrDefault(params, "", "bidType");
        this.requestInfo = MapValueReader.getStringOrDefault(params, "", "requestInfo");
        // 0 when absent, which lets the adapter's default from setCacheLimits apply.
        this.expireSeconds = MapValueReader.getInt(params, 0, "expireSeconds");
    }

    /**
     * Creates the item of a config entry, or null when the entry names no vendor.
     */
    public static AdNetworkConfig create(Map<String, ?> params, String placementName, PlacementConfig.VendorCommonConfig vendorConfig) {
        // A null entry, or one with no vendor, makes no item.
        if (params == null || TextUtils.isEmpty(MapValueReader.getString(params, "vendor"))) {
            return null;
        }
        return new AdNetworkConfig(params, placementName, vendorConfig);
    }

    /**
     * The adapter's defaults for how long its ads stay in the cache; the config's own value wins.
     */
    public void setCacheLimits(int expireSeconds, int maxCount, int minCount) {
        // Only an unset value (0 or less) takes the adapter's default: config 600 stays 600,
        // config 0 takes the default.
        if (this.expireSeconds <= 0) {
            this.expireSeconds = expireSeconds;
        }
    }

    public int getExpireSeconds() {
        return expireSeconds;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getPlacementName() {
        return placementName;
    }

    public String[] getPlacementIds() {
        return placementIds;
    }

    public float getCpm() {
        return cpm;
    }

    public int getPriority() {
        return priority;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public int getEventRepeatCount() {
        return eventRepeatCount;
    }

    public String getBidType() {
        return bidType;
    }

    public String getRequestInfo() {
        return requestInfo;
    }

    /**
     * The requirements the item's ads must meet (see AdRequirementChecker).
     */
    public Map<String, ?> getRequirements() {
        return MapValueReader.getMap(params, "requirements");
    }

    /**
     * Whether the item asks for the native ad category (1 app install, 2 content); all when none is named.
     */
    public boolean hasCategory(int category) {
        // With no categories list, every category matches.
        List<?> categories = MapValueReader.getList(params, "categories");
        // Matches by equals against a boxed int, so the list must hold integers: [1] matches 1,
        // but "1" does not.
        return categories == null || categories.contains(category);
    }

    public Map<String, ?> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return vendorName + "(cpm=" + cpm + ", priority=" + priority + ")";
    }
}
