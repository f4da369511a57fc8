/*
 * A process-wide singleton that connects express ads to remote themes. init runs once: it stores
 * the application context, initialises ThemeManager, and registers a config-change listener that
 * rebuilds the placement pool on the worker thread. applyTheme resolves a placement's custom UI
 * URL for this screen and hands it to ThemeManager. init must run before applyTheme, because
 * appContext is only set in init.
 */
package net.vallara.ads.expressad;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHandlers;
import net.vallara.ads.expressad.theme.ThemeManager;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class ExpressAdManager {
  private static ExpressAdManager instance;

  private ExpressAdPool adPool = new ExpressAdPool();

  private boolean initialized = false;

  private Context appContext;

  private ExpressAdManager() {
  }

  public static synchronized ExpressAdManager getInstance() {
    if (instance == null) {
      instance = new ExpressAdManager();
    }

    return instance;
  }

  public synchronized void init(Application application) {
    if (initialized) {
      return;
    }

    Logger.infoTagged("AcbAdsInit", "AcbExpressAdManager  init");
    initialized = true;

    appContext = application.getApplicationContext();

    ThemeManager.getInstance().init(appContext);

    // The refresh is posted rather than run inline, so the listener returns at once and pool
    // rebuilding, including theme updates, happens on the worker handler.
    AdsConfig.addChangeListener(new ConfigChangeListener() {
      @Override
      public void onConfigChanged() {
        ThreadHandlers.getInstance().getWorkerHandler().post(new Runnable() {
          @Override
          public void run() {
            adPool.refreshPlacements();
          }
        });
      }
    });
    Logger.infoTagged("AcbAdsInit", "AcbExpressAdManager  init  end ");
  }

  protected void applyTheme(PlacementConfig pc) {
    if (pc != null) {
      // The cast assumes the config came from ExpressAdConfig.create, as every config built by the
      // pool does.
      String url = ((ExpressAdConfig) pc).getCustomUiConfig().getUrl(appContext);
      ThemeManager.getInstance().setPlacementTheme(pc.getPlacementName(), new ThemeManager.ThemeConfig(url));
    }
  }
}
