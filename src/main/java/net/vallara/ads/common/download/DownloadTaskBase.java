/*
 * A Task whose group must be a UrlRequest or a subclass of it. Progress goes to an optional
 * ProgressListener, and at the end the response body or the error goes to an optional
 * DataListener. cancel clears both listeners, so neither hears anything after it.
 */
package net.vallara.ads.common.download;

import net.vallara.ads.common.task.Task;
import net.vallara.ads.common.task.TaskGroup;
import net.vallara.ads.common.util.ErrorInfo;

public class DownloadTaskBase extends Task {

    public interface DataListener {
        void onData(byte[] data);

        void onError(ErrorInfo errorInfo);
    }

    private DataListener dataListener;
    private ProgressListener progressListener;

    protected DownloadTaskBase(TaskGroup group) {
        super(group);
    }

    @Override
    protected void onProgress(float progress) {
        super.onProgress(progress);
        if (this.progressListener != null) {
            this.progressListener.onProgress(progress);
        }

    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    protected void fail(ErrorInfo errorInfo) {
        super.fail(errorInfo);
        if (this.dataListener != null) {
            this.dataListener.onError(errorInfo);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        this.dataListener = null;
        this.progressListener = null;
    }

    /**
     * The group is cast to UrlRequest here, so building this with any other TaskGroup breaks
     * success handling. onData receives the whole body held by the connection.
     */
    @Override
    protected void succeed() {
        super.succeed();
        if (this.dataListener != null) {
            this.dataListener.onData(((UrlRequest) this.group).connection.getBody());
        }

    }

    public interface ProgressListener {
        void onProgress(float progress);
    }
}
