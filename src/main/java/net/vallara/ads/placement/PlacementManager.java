/*
 * Keeps one AdPlacementController per enabled placement name, created lazily from configs that a
 * subclass supplies through getConfig and gates through shouldLoad. enablePlacements marks names
 * as enabled and may create their controllers at once. getLoader hands out controllers only for
 * enabled names. reload pushes fresh configs into existing controllers and creates missing ones.
 * All three methods lock on the manager, and a controller is never removed once created.
 */
package net.vallara.ads.placement;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.common.util.AppContext;

public abstract class PlacementManager {
    /**
     * Cache keyed by placement name, guarded by the manager's lock.
     */
    private HashMap<String, AdPlacementController> loaders;

    private CopyOnWriteArrayList<String> enabledPlacements;

    public PlacementManager() {
        loaders = new HashMap<>();
        enabledPlacements = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns null for a null config or a name not yet enabled; otherwise it returns the cached
     * controller or creates and caches one. It does not consult shouldLoad, so a direct caller
     * always gets a controller for an enabled name.
     */
    public synchronized AdPlacementController getLoader(Context context, PlacementConfig placementConfig) {
        if (placementConfig == null) {
            return null;
        }
        if (!this.enabledPlacements.contains(placementConfig.getPlacementName())) {
            return null;
        }
        AdPlacementController result = this.loaders.get(placementConfig.getPlacementName());
        if (null != result) {
            return result;
        } else {
            result = new AdPlacementController(context, placementConfig, this);
            this.loaders.put(placementConfig.getPlacementName(), result);
            return result;
        }
    }

    public synchronized void enablePlacements(String... placements) {
        if (placements == null || placements.length <= 0) {
            return;
        }

        // Each name is added before getLoader runs, because getLoader returns null for names not
        // yet enabled. Names already enabled, including repeats within one call, are skipped.
        for (String p : placements) {
            if (this.enabledPlacements.contains(p)) {
                continue;
            }
            this.enabledPlacements.add(p);
            if (!this.loaders.containsKey(p) && shouldLoad(p)) {
                PlacementConfig config = this.getConfig(p);
                this.getLoader(AppContext.getContext(), config);
            }
        }
    }

    protected abstract boolean shouldLoad(String placementName);

    protected abstract PlacementConfig getConfig(String placementName);

    public synchronized void reload() {
        // Enabled placements still without a controller are retried here, so one that failed
        // shouldLoad earlier is created once it passes.
        for (String placement : this.enabledPlacements) {
            if (this.loaders.containsKey(placement)) {
                PlacementConfig config = this.getConfig(placement);
                this.loaders.get(placement).updateConfig(config);
            } else {
                if (shouldLoad(placement)) {
                    PlacementConfig config = this.getConfig(placement);
                    this.getLoader(AppContext.getContext(), config);
                }
            }
        }
    }
}
