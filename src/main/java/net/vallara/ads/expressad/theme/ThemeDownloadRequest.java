/*
 * A queue task that wraps a ThemeDownloadTask as its group. It reports the group's outcome to an
 * optional listener after the base Task has recorded it.
 */
package net.vallara.ads.expressad.theme;

import android.text.TextUtils;

import net.vallara.ads.common.task.Task;
import net.vallara.ads.common.util.ErrorInfo;

public class ThemeDownloadRequest extends Task {
  private ThemeDownloadListener listener;

  public ThemeDownloadRequest(String url, String filePath) {
    super(new ThemeDownloadTask(url, filePath));
  }

  @Override
  protected void fail(ErrorInfo error) {
    super.fail(error);

    if (listener != null) {
      listener.onFailure(this, error);
    }
  }

  public void setListener(ThemeDownloadListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean shouldReplace(Task request) {
    // Two requests count as the same only when both their file path and URL match. The casts
    // require the other request to be a ThemeDownloadRequest.
    ThemeDownloadTask task1 = (ThemeDownloadTask) this.group;
    ThemeDownloadTask task2 = (ThemeDownloadTask) ((ThemeDownloadRequest) request).group;

    return TextUtils.equals(task1.getFilePath(), task2.getFilePath()) && TextUtils.equals(task1.getUrl(), task2.getUrl());
  }

  @Override
  protected void succeed() {
    super.succeed();

    if (listener != null) {
      // The reported path is the destination the request was created with, not one returned by the
      // downloader.
      listener.onSuccess(this, ((ThemeDownloadTask) group).getFilePath());
    }
  }

  public String getUrl() {
    return ((ThemeDownloadTask) group).getUrl();
  }

  public interface ThemeDownloadListener {
    void onSuccess(ThemeDownloadRequest request, String destPath);

    void onFailure(ThemeDownloadRequest request, ErrorInfo errorInfo);
  }
}
