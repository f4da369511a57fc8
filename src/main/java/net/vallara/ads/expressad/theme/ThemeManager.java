/*
 * Keeps one downloaded theme package per placement. setPlacementTheme records a placement's remote
 * URL, then either schedules a download on the worker thread or clears the placement's stored path
 * and queued downloads. downloadTheme maps each placement and URL pair to a fixed file, reuses
 * that file if present, and otherwise queues a request tagged with the placement. Finished
 * packages are loaded into themes, and the placement-to-path map is mirrored to preferences as
 * JSON. init must run first, because context, prefs and themePathMap are only set there.
 */
package net.vallara.ads.expressad.theme;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.common.prefs.PrefsManager;
import net.vallara.ads.common.resource.PackageSource;
import net.vallara.ads.common.resource.ThemePackage;
import net.vallara.ads.common.task.Task;
import net.vallara.ads.common.task.TaskDispatcher;
import net.vallara.ads.common.util.StorageUtils;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.AppPrefixes;
import net.vallara.ads.common.util.AppVersion;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHandlers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local file cache manager, responsible for downloading ad theme packages to local files.
 */
public class ThemeManager {
  /**
   * The flag is static, so init takes effect only once per process even though the instance is
   * created eagerly.
   */
  private static boolean initialized;
  private static ThemeManager instance = new ThemeManager();

  private Context context;
  private File themeDir;

  private TaskDispatcher downloadQueue = new TaskDispatcher(5);
  private ConcurrentHashMap<String, ThemePackage> themes = new ConcurrentHashMap<>();
  private PrefsManager prefs;
  private ConcurrentHashMap<String, ThemeConfig> placementThemes = new ConcurrentHashMap<>();

  /**
   * Maps placement name to downloaded theme path. It is updated under synchronized(this) and saved
   * under kPreferenceKey_ThemeStorePathMap.
   */
  private JSONObject themePathMap;

  private ThemeManager() {
  }

  public static ThemeManager getInstance() {
    return instance;
  }

  private void loadTheme(File themePak) {
    if (themePak == null) {
      return;
    }

    // A path already present in themes is not parsed again, so a later download into the same path
    // keeps the earlier package.
    if (themes.containsKey(themePak.getAbsolutePath())) {
      return;
    }

    // The downloaded path is treated as a directory holding root.json. Without a readable, valid
    // root.json, nothing is loaded.
    JSONObject rootDict = readJson(new File(themePak, "root.json"));
    if (rootDict == null) {
      return;
    }

    ThemePackage pak = ThemePackage.create(context, new PackageSource(PackageSource.SourceType.FILE, themePak.getAbsolutePath()), rootDict);
    if (pak != null) {
      themes.put(themePak.getAbsolutePath(), pak);
    }
  }

  private void downloadTheme(final String placementName, final String remoteThemeUrl) {
    if (TextUtils.isEmpty(remoteThemeUrl)) {
      return;
    }

    if (TextUtils.isEmpty(placementName)) {
      return;
    }

    // The theme directory is created lazily under the cache dir. mkdirs also returns false when
    // the directory already exists; a false result is only logged, and the exists check below
    // guards the download.
    if (themeDir == null) {
      themeDir = new File(
          StorageUtils.getCacheDir(context),
          "com.acb.expressads.theme.NativeAdThemeManager"
      );

      if (!themeDir.mkdirs() && Logger.isEnabled()) {
        Logger.debugTagged(getClass().getName(), String.format("Create dir(%s) fail", themeDir.toString()));
      }
    }

    // The file name is the MD5 of the placement name plus the URL. The same pair therefore always
    // maps to the same file, while a new URL for a placement gets a new file.
    final File destPath = getDownloadFile(placementName, remoteThemeUrl);
    if (destPath == null) {
      Logger.debugTagged(getClass().getName(), "getDownloadDir fail");
      return;
    }

    // An existing file is treated as a finished download: its path is recorded and the package is
    // loaded without a new request.
    if (destPath.exists()) {
      saveThemePath(placementName, destPath.getPath());
      loadTheme(destPath);
      Logger.debugTagged(getClass().getName(), String.format("remoteThemeUrl(%s) has already been downloaded", remoteThemeUrl));
      return;
    }

    // Only the first queued request for the placement is compared. If it already targets this URL
    // the call does nothing; otherwise the placement's older requests are cancelled below before
    // the new one is queued.
    List<Task> requests = downloadQueue.findByTag(placementName);
    if (requests.size() > 0) {
      if (TextUtils.equals(((ThemeDownloadRequest) requests.get(0)).getUrl(), remoteThemeUrl)) {
        Logger.debugTagged(getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) is being downloading.", placementName, remoteThemeUrl));
        return;
      }
    }

    if (!themeDir.exists()) {
      Logger.debugTagged(getClass().getName(), "themeStoreParentDir does not exist");
      return;
    }

    Logger.debugTagged(getClass().getName(), String.format("Start download placement(%s)'s remoteThemeUrl(%s)", placementName, remoteThemeUrl));
    downloadQueue.cancelByTag(placementName);

    ThemeDownloadRequest request = new ThemeDownloadRequest(remoteThemeUrl, destPath.getPath());
    request.setTag(placementName);
    request.setListener(new ThemeDownloadRequest.ThemeDownloadListener() {
      @Override
      public void onSuccess(ThemeDownloadRequest task, String destPath) {
        Logger.debugTagged(ThemeManager.this.getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) finish downloading.", placementName, remoteThemeUrl));
        // The package is loaded before the path is saved, and saving a new path deletes the
        // placement's previous theme path.
        loadTheme(new File(destPath));
        saveThemePath(placementName, destPath);
      }

      @Override
      public void onFailure(ThemeDownloadRequest task, ErrorInfo errorInfo) {
        Logger.debugTagged(ThemeManager.this.getClass().getName(), String.format("remoteThemeUrl(%s) download failed.", remoteThemeUrl));
      }
    });
    downloadQueue.add(request);
  }

  private File getDownloadFile(String placementName, String remoteThemeUrl) {
    String downloadFileName = StorageUtils.md5(placementName + remoteThemeUrl);
    return downloadFileName == null ? null : new File(themeDir, downloadFileName);
  }

  private JSONObject readJson(File file) {
    try {
      String jsonStr = StorageUtils.readFile(file);

      // Returns null when the file yields no text or the text is not valid JSON.
      return jsonStr != null ? new JSONObject(jsonStr) : null;
    } catch (JSONException e) {
      if (Logger.isEnabled()) {
        Logger.debugTagged(getClass().getName(), e.toString());
      }
    }

    return null;
  }

  private void cancelDownload(final String placementName) {
    ThreadHandlers
        .getInstance()
        .getWorkerHandler()
        .post(new Runnable() {
          @Override
          public void run() {
            downloadQueue.cancelByTag(placementName);
          }
        });
  }

  private void removeThemePath(String placementName) {
    if (TextUtils.isEmpty(placementName)) {
      return;
    }

    boolean shouldSave = false;
    synchronized (this) {
      // Only a placement with a non-empty stored path triggers a prefs write.
      String oldPath = themePathMap.optString(placementName, "");
      if (!TextUtils.isEmpty(oldPath)) {
        themePathMap.remove(placementName);
        shouldSave = true;
      }
    }

    if (shouldSave) {
      synchronized (this) {
        prefs.putString("kPreferenceKey_ThemeStorePathMap", themePathMap.toString());
      }
    }
  }

  private void saveThemePath(String placementName, String path) {
    if (TextUtils.isEmpty(placementName)) {
      return;
    }

    if (TextUtils.isEmpty(path)) {
      return;
    }

    boolean shouldSave = false;
    synchronized (this) {
      try {
        String oldPath = themePathMap.optString(placementName, "");
        // An unchanged path does nothing. A different path replaces the entry and deletes the
        // previous path recursively, inside the lock, before the map is persisted.
        if (!TextUtils.equals(themePathMap.optString(placementName), path)) {
          themePathMap.put(placementName, path);
          shouldSave = true;

          // delete the old path
          if (!TextUtils.isEmpty(oldPath)) {
            StorageUtils.deleteRecursively(new File(oldPath));
          }
        }
      } catch (JSONException error) {
      }
    }

    if (shouldSave) {
      synchronized (this) {
        prefs.putString("kPreferenceKey_ThemeStorePathMap", themePathMap.toString());
      }
    }
  }

  public void init(Context context) {
    if (initialized) {
      return;
    }

    initialized = true;

    this.context = context.getApplicationContext();
    prefs = PrefsManager.get("com.acb.expressads.theme.NativeAdThemeManager" + AppPrefixes.getPrefix(AppContext.getContext()));
    // After an app upgrade, all stored preferences are cleared, so themePathMap starts empty.
    if (AppVersion.hasUpgraded()) {
      prefs.clear();
    }

    try {
      // A stored map that cannot be parsed is replaced by an empty one rather than failing init.
      themePathMap = new JSONObject(prefs.getString("kPreferenceKey_ThemeStorePathMap", "{}"));
    } catch (JSONException e) {
      e.printStackTrace();
      themePathMap = new JSONObject();
    }
  }

  public void downloadPlacementTheme(final String placementName) {
    if (TextUtils.isEmpty(placementName)) {
      Logger.debugTagged(getClass().getName(), "placementName is empty");
      return;
    }

    ThreadHandlers
        .getInstance()
        .getWorkerHandler()
        .post(new Runnable() {
          @Override
          public void run() {
            // The config is read when the posted runnable runs, so a setPlacementTheme call made
            // before then takes effect.
            ThemeConfig config = placementThemes.get(placementName);
            if (config != null) {
              downloadTheme(placementName, config.remoteUrl);
            }
          }
        });
  }

  public void setPlacementTheme(String placementName, ThemeConfig config) {
    if (TextUtils.isEmpty(placementName)) {
      Logger.debugTagged(getClass().getName(), "placementName is empty");
      return;
    }

    if (config == null) {
      return;
    }

    placementThemes.put(placementName, config);

    // An empty URL means the placement has no remote theme: its stored path is removed and any
    // queued download for it is cancelled.
    if (!TextUtils.isEmpty(config.remoteUrl)) {
      downloadPlacementTheme(placementName);
    } else {
      removeThemePath(placementName);
      cancelDownload(placementName);
    }
  }

  public static class ThemeConfig {
    private String remoteUrl;

    public ThemeConfig(String remoteUrl) {
      this.remoteUrl = remoteUrl;
    }
  }
}
