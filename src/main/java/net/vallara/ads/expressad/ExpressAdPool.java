/*
 * Caches ExpressAdConfig objects by placement name, building each one on first request from the
 * expressAds section of AdsConfig and applying its theme. On a config change, refreshPlacements
 * rebuilds every cached entry, drops placements whose config disappeared, applies each new theme,
 * and then calls the inherited reload.
 */
package net.vallara.ads.expressad;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.ads.placement.PlacementManager;

public class ExpressAdPool extends PlacementManager {
  // Key: placement name
  private HashMap<String, ExpressAdConfig> placements = new HashMap<>();

  protected synchronized void refreshPlacements() {
    // Replacing the value of an existing key is not a structural change, so put is allowed inside
    // this loop. Removals must go through the iterator to avoid ConcurrentModificationException.
    Iterator<Map.Entry<String, ExpressAdConfig>> iterator = placements.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, ExpressAdConfig> entry = iterator.next();
      String placementName = entry.getKey();
      ExpressAdConfig pc = ExpressAdConfig.create(placementName, AdsConfig.getValues("expressAds", placementName));
      if (pc != null) {
        ExpressAdManager.getInstance().applyTheme(pc);
        placements.put(placementName, pc);
      } else {
        iterator.remove();
      }
    }

    reload();
  }

  @Override
  protected boolean shouldLoad(String placementName) {
    boolean shouldLoad = false;
    // Loading is turned on only by a preload strategy of session or app, in any letter case. A
    // missing value reads as empty and yields false.
    String strategy = AdsConfig.getString("", "expressAds", placementName, "preload", "strategy");

    if ("session".equalsIgnoreCase(strategy))
      shouldLoad = true;
    else if ("app".equalsIgnoreCase(strategy))
      shouldLoad = true;

    return shouldLoad;
  }

  @Override
  protected synchronized PlacementConfig getConfig(String placementName) {
    if (placementName == null) {
      return null;
    } else if (placements.get(placementName) != null) {
      return placements.get(placementName);
    } else { // 缓存中没有的话，读取配置
      ExpressAdConfig pc = ExpressAdConfig.create(placementName, AdsConfig.getValues("expressAds", placementName));
      // applyTheme ignores null, so an unconfigured placement is neither themed nor cached and is
      // looked up again on the next call.
      ExpressAdManager.getInstance().applyTheme(pc);
      if (pc != null) {
        placements.put(placementName, pc);
      }
      return pc;
    }
  }
}
