/*
 * Fetches a URL into a local file. The target path is either given or derived from the URL's cache
 * path. An existing file counts as success at once; otherwise the HTTP body is written to disk
 * before the task succeeds.
 */
package net.vallara.ads.common.download;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.network.HttpConnection;
import net.vallara.ads.common.util.StorageUtils;
import net.vallara.ads.common.util.ErrorInfo;

import java.io.File;

public class FileDownloader extends UrlRequest {

    protected final String filePath;

    public FileDownloader(Context context, String url, String filePath) {
        super(url);
        // An empty filePath falls back to the cache directory plus the MD5 of the url. This can
        // itself be "" when the url is empty or no cache directory is available.
        if (TextUtils.isEmpty(filePath)) {
            this.filePath = StorageUtils.getCachePath(context, url);
        }
        else {
            this.filePath = filePath;
        }

        // This listener is set after UrlRequest's constructor has set its own. It succeeds only
        // when the response is successful and the body was written to filePath. Otherwise it fails
        // with the write error or with the connection's error.
        this.connection.setResultListener(new HttpConnection.ResultListener() {
            @Override
            public void onSuccess(HttpConnection httpConnection) {
                if (httpConnection.isSuccessful()) {
                    byte[] body = httpConnection.getBody();
                    if (StorageUtils.writeFile(FileDownloader.this.filePath, body)) {
                        FileDownloader.this.succeed();
                        return;
                    }
                    FileDownloader.this.fail(new ErrorInfo(-1000, ""));
                    return;
                }

                FileDownloader.this.fail(httpConnection.getError());
            }

            @Override
            public void onFailure(HttpConnection httpConnection, ErrorInfo errorInfo) {
                FileDownloader.this.fail(errorInfo);
            }
        });
    }

    /**
     * Because an existing file succeeds without a request, a stale file at filePath is never
     * fetched again here.
     */
    @Override
    protected void execute() {
        // An already downloaded file counts as success
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            succeed();
            return;
        }
        super.execute();
    }

}
