/*
 * Turns one express-ad placement's attribute map into typed settings. create rejects a null or
 * empty map, and the constructor hands the map to the base placement config. The overridden hooks
 * supply an ExpressAdLayout as the vendor config and a PreemptionExpressAd as the pool config.
 * parseConfig adds auto-refresh, custom UI URLs, the switch animation style and an image
 * compression flag on top of the base parsing. CustomUiConfig relies on ScreenUrlMap to pick a
 * remote theme URL for the device's screen width.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.ExpressAdNetworkConfig;
import net.vallara.ads.common.util.MapValueReader;
import net.vallara.ads.placement.PlacementConfig;

public class ExpressAdConfig extends PlacementConfig {
  private AutoRefreshConfig refreshConfig;
  private CustomUiConfig customUi;
  private String switchAnimationStyle;
  private boolean compressImage;

  /**
   * A final String field with a constant initializer is a constant variable, so the compiler
   * inlines this value wherever the field is read.
   */
  private final String defaultSwitchStyle = "SwitchStyle1";

  protected ExpressAdConfig(String placementName, Map<String, ?> attrs) {
    super(placementName, attrs);
  }

  public static ExpressAdConfig create(String placementName, Map<String, ?> attrs) {
    // A null or empty map yields null rather than a config, and the pool treats null as a
    // placement with no configuration.
    if (attrs == null || attrs.size() == 0) {
      return null;
    }

    return new ExpressAdConfig(placementName, attrs);
  }

  @Override
  protected VendorCommonConfig createVendorConfig(Map<String, ?> attrs) {
    // The ad size defaults to 300 by 250 when the map gives no usable size.
    return new ExpressAdLayout(attrs, 300, 250);
  }

  @Override
  protected PoolConfig createPoolConfig(String placementName, Map<String, ?> attrs, VendorCommonConfig vendorCommonConfig) {
    return new PreemptionExpressAd(attrs, placementName, vendorCommonConfig);
  }

  public CustomUiConfig getCustomUiConfig() {
    return customUi;
  }

  @Override
  protected void parseConfig(String placementName, Map<String, ?> attrs) {
    super.parseConfig(placementName, attrs);

    // Reads enable and interval from the autoRefresh sub-map, with false and 10 as the fallbacks
    // that AutoRefreshConfig passes to MapValueReader.
    refreshConfig = AutoRefreshConfig.parse(MapValueReader.getMap(attrs, "autoRefresh"));
    customUi = new CustomUiConfig(attrs);

    // switchAnimationStyle falls back to SwitchStyle1, and needCompressImage falls back to false.
    switchAnimationStyle = MapValueReader.getStringOrDefault(attrs, defaultSwitchStyle, "switchAnimationStyle");
    compressImage = MapValueReader.getBoolean(attrs, false, "needCompressImage");
  }

  public static class CustomUiConfig {
    final ScreenUrlMap screenUrls;

    private CustomUiConfig(Map<String, ?> attrs) {
      // A non-empty customUiRemoteUrl.default wins and serves every screen size. Only when it is
      // empty are the small, normal and large keys read, each defaulting to an empty string. In
      // that per-size form there is no default URL, so getUrl returns null for a size whose entry
      // is empty.
      String defaultUrl = MapValueReader.getStringOrDefault(attrs, "", "customUiRemoteUrl", "default");
      if (!TextUtils.isEmpty(defaultUrl)) {
        screenUrls = new ScreenUrlMap(defaultUrl);
      } else {
        screenUrls = new ScreenUrlMap(
            MapValueReader.getStringOrDefault(attrs, "", "customUiRemoteUrl", "small"),
            MapValueReader.getStringOrDefault(attrs, "", "customUiRemoteUrl", "normal"),
            MapValueReader.getStringOrDefault(attrs, "", "customUiRemoteUrl", "large")
        );
      }
    }

    public String getUrl(Context context) {
      return screenUrls.getUrl(context);
    }
  }

  public static class AutoRefreshConfig {
    final boolean enabled;
    final int intervalSeconds;

    private final boolean defaultEnabled = false;
    private final int defaultInterval = 10;

    private AutoRefreshConfig(Map<String, ?> attrs) {
      enabled = MapValueReader.getBoolean(attrs, defaultEnabled, "enable");
      intervalSeconds = MapValueReader.getInt(attrs, defaultInterval, "interval");
    }

    static AutoRefreshConfig parse(Map<String, ?> attrs) {
      return new AutoRefreshConfig(attrs);
    }
  }

  public static class ExpressAdLayout extends VendorCommonConfig {
    private ExpressAdNetworkConfig.AdSize size;
    private ExpressAdNetworkConfig.FlashButtonConfig flashButton;

    /**
     * Each dimension is taken from size.width or size.height only when it is non-negative, so a
     * negative value keeps the caller's default. For example, defaults of 300x250 with size
     * {width: -1, height: 50} give 300 by 50. A missing size map keeps both defaults.
     */
    public ExpressAdLayout(Map<String, ?> attrs, int defWidth, int defHeight) {
      super(attrs);
      Map<String, ?> sizeDict = MapValueReader.getMap(attrs, "size");
      if (sizeDict != null) {
        int sizeWidth = MapValueReader.getInt(sizeDict, defWidth, "width");
        if (sizeWidth >= 0) {
          defWidth = sizeWidth;
        }
        int sizeHeight = MapValueReader.getInt(sizeDict, defHeight, "height");
        if (sizeHeight >= 0) {
          defHeight = sizeHeight;
        }
      }
      size = new ExpressAdNetworkConfig.AdSize(defWidth, defHeight);
      Map<String, ?> flashButtonMap = MapValueReader.getMap(attrs, "flashButton");
      // When keys are absent, the flash button is enabled, has no bubble, and uses an
      // animationCount of -1 and an animationInterval of 1000.
      flashButton = new ExpressAdNetworkConfig.FlashButtonConfig();
      flashButton.setEnabled(MapValueReader.getBoolean(flashButtonMap, true, "enable"));
      flashButton.setNeedBubble(MapValueReader.getBoolean(flashButtonMap, false, "needBubble"));
      flashButton.setAnimationCount(MapValueReader.getInt(flashButtonMap, -1, "animationCount"));
      flashButton.setAnimationInterval(MapValueReader.getInt(flashButtonMap, 1000, "animationInterval"));
    }

    public ExpressAdNetworkConfig.AdSize getSize() {
      return size;
    }
  }

  public class PreemptionExpressAd extends PoolConfig {
    private PreemptionConfig preemption;

    protected PreemptionExpressAd(Map<String, ?> attrs, String placementName, VendorCommonConfig vendorCommonConfig) {
      super(attrs, placementName, vendorCommonConfig);
    }

    @Override
    protected void parseConfig(Map<String, ?> attrs, String placementName, VendorCommonConfig vendorCommonConfig) {
      // showPreemption is parsed before the base parse runs, and its enable flag defaults to
      // false.
      preemption = new PreemptionConfig(MapValueReader.getMap(attrs, "showPreemption"));
      super.parseConfig(attrs, placementName, vendorCommonConfig);
    }

    @Override
    protected AdNetworkConfig createAdItem(Map<String, ?> attrs, String placementName, VendorCommonConfig vendorCommonConfig) {
      // Ad items for this pool are built as ExpressAdNetworkConfig objects from the placement's
      // shared vendor layout.
      return ExpressAdNetworkConfig.create(attrs, placementName, vendorCommonConfig);
    }

    public class PreemptionConfig {
      private boolean enabled = false;

      PreemptionConfig(Map<String, ?> attrs) {
        enabled = MapValueReader.getBoolean(attrs, false, "enable");
      }
    }
  }
}
