/*
 * Chooses a remote UI URL by screen width class, falling back to a single default URL.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ScreenUrlMap {
  /**
   * The field is static, so the size class is computed once from the first context seen and then
   * shared by every instance.
   */
  private static ScreenSize cachedSize;

  private Map<ScreenSize, String> urlsBySize = new HashMap<>();
  private String defaultUrl;

  ScreenUrlMap(String url) {
    defaultUrl = url;
  }

  ScreenUrlMap(String small, String normal, String large) {
    urlsBySize.put(ScreenSize.SMALL, small);
    urlsBySize.put(ScreenSize.NORMAL, normal);
    urlsBySize.put(ScreenSize.LARGE, large);
  }

  private ScreenSize resolveSize(Context context) {
    if (cachedSize == null) {
      ScreenSize size;
      int dip = context.getResources().getConfiguration().screenWidthDp;
      if (dip == Configuration.SCREEN_WIDTH_DP_UNDEFINED) {
        size = ScreenSize.NORMAL;
      } else {
        // Widths of 340 dp or less are SMALL, 341 to 380 are NORMAL, and anything wider is LARGE.
        // For example, 360 dp gives NORMAL.
        size = dip <= 340 ? ScreenSize.SMALL : dip <= 380 ? ScreenSize.NORMAL : ScreenSize.LARGE;
      }
      cachedSize = size;
    }
    return cachedSize;
  }

  String getUrl(Context context) {
    String url = urlsBySize.get(resolveSize(context));
    // A missing or empty size entry falls back to defaultUrl, which is null when the three-URL
    // constructor was used.
    if (TextUtils.isEmpty(url)) {
      url = defaultUrl;
    }
    return url;
  }

  private enum ScreenSize {
    SMALL,
    NORMAL,
    LARGE
  }
}
