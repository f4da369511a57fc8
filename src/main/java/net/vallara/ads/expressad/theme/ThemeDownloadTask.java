/*
 * A task-group step that runs a RemoteUiDownloader from url to filePath and maps its success and
 * failure callbacks onto succeed and fail of this group.
 */
package net.vallara.ads.expressad.theme;

import net.vallara.ads.common.task.TaskGroup;
import net.vallara.ads.common.util.ErrorInfo;

public class ThemeDownloadTask extends TaskGroup {
  private String url;
  private String filePath;

  private RemoteUiDownloader downloader;

  public ThemeDownloadTask(String url, String filePath) {
    this.url = url;
    this.filePath = filePath;
  }

  @Override
  protected void execute() {
    downloader = new RemoteUiDownloader(url, filePath);
    downloader.setListener(new RemoteUiDownloader.Listener() {
      @Override
      public void onSuccess(RemoteUiDownloader task, String destPath) {
        ThemeDownloadTask.this.succeed();
      }

      @Override
      public void onFailure(RemoteUiDownloader task, ErrorInfo error) {
        ThemeDownloadTask.this.fail(error);
      }
    });
    downloader.start();
  }

  @Override
  protected void cancel() {
    super.cancel();

    // The downloader exists only once execute has run, so cancelling a task that never started
    // runs just the base cancel.
    if (downloader != null) {
      downloader.reset();
    }
  }

  public String getUrl() {
    return url;
  }

  public String getFilePath() {
    return filePath;
  }
}
