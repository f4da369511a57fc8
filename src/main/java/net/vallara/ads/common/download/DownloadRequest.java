/*
 * Downloads a URL to a file by running a FileDownloader as its group. On top of the data and
 * progress listeners of DownloadTaskBase, it adds a listener that hears of success or failure.
 * Cancelling drops that listener, so it hears no outcome afterwards.
 */
package net.vallara.ads.common.download;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.task.Task;
import net.vallara.ads.common.util.ErrorInfo;

public class DownloadRequest extends DownloadTaskBase {

    public interface DownloadListener
    {
        void onSuccess();
        void onFailure(ErrorInfo errorInfo);
    }

    private DownloadListener downloadListener;

    public DownloadRequest(Context context, String url, String filePath) {
        super(new FileDownloader(context, url, filePath));
    }

    public void setListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * The parent's failure handling, including the data listener's onError, runs before the
     * download listener is told.
     */
    @Override
    protected void fail(ErrorInfo errorInfo) {
        super.fail(errorInfo);

        if (downloadListener != null) {
            downloadListener.onFailure(errorInfo);
        }
    }

    /**
     * Two requests match only when both are exactly DownloadRequest, so subclasses never match,
     * and their url and filePath are equal. TextUtils.equals counts two nulls as equal. The exact
     * class check is what makes the cast of task hold.
     */
    @Override
    public boolean shouldReplace(Task task) {
        boolean replace = false;
        if(this.getClass() == task.getClass()) {
            FileDownloader current = (FileDownloader)this.group;
            FileDownloader other = (FileDownloader)((DownloadRequest)task).group;
            if(TextUtils.equals(current.url, other.url) && TextUtils.equals(current.filePath, other.filePath)) {
                replace = true;
            }
        }

        return replace;
    }

    @Override
    public void cancel() {
        super.cancel();
        this.downloadListener = null;
    }

    @Override
    protected void succeed() {
        super.succeed();
        if(downloadListener != null) {
            this.downloadListener.onSuccess();
        }

    }
}
