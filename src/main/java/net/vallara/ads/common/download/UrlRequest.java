/*
 * Wraps one HttpConnection as a TaskGroup. Data callbacks from the connection become progress
 * fractions, and its result becomes succeed or fail. execute starts the connection, or fails at
 * once on an empty URL. cancel stops the connection after the group's own cancel has run.
 */
package net.vallara.ads.common.download;

import android.text.TextUtils;

import net.vallara.ads.common.network.HttpConnection;
import net.vallara.ads.common.task.TaskGroup;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

public class UrlRequest extends TaskGroup {

    protected final String url;
    protected final HttpConnection connection;

    UrlRequest(String url) {
        this(new HttpConnection(url));
    }

    protected UrlRequest(HttpConnection connection) {
        // url is read from the connection, so both constructors keep it equal to
        // connection.getUrl().
        this.url = connection.getUrl();
        this.connection = connection;
        connection.setDataListener(new HttpConnection.DataListener() {
            @Override
            public void onData(HttpConnection httpConnection, byte[] data, long downloaded, long total) {
                // Progress stays within 0..1. An unknown or zero total gives 0, and reaching or
                // passing the total gives 1. For example, 250 bytes downloaded of a 1000-byte
                // total gives 0.25.
                float progress = 0.0F;
                if (total <= 0L) {
                    progress = 0.0F;
                }
                else if (downloaded >= total) {
                    progress = 1.0F;
                }
                else {
                    progress = (float) downloaded / (float) total;
                }

                UrlRequest.this.onProgress(progress);
            }
        });

        connection.setResultListener(new HttpConnection.ResultListener() {
            @Override
            public void onSuccess(HttpConnection httpConnection) {
                // A completed exchange is marked finished even when the status is an error. When
                // isSuccessful is false, the response code becomes the error code: a 500 becomes
                // ErrorInfo(500, "").
                UrlRequest.this.finished = true;
                int statusCode = httpConnection.getResponseCode();
                if (httpConnection.isSuccessful()) {
                    UrlRequest.this.succeed();
                    return;
                }

                UrlRequest.this.fail(new ErrorInfo(statusCode, ""));
            }

            @Override
            public void onFailure(HttpConnection httpConnection, ErrorInfo errorInfo) {
                UrlRequest.this.fail(errorInfo);
            }
        });
    }

    @Override
    protected void execute() {
        Logger.debug(this.url);
        // A null or empty url fails with code 404 without touching the network.
        if (TextUtils.isEmpty(this.url)) {
            this.fail(new ErrorInfo(404, "url empty"));
        }
        else {
            connection.start();
        }

    }

    @Override
    protected void cancel() {
        super.cancel();
        connection.cancel();
    }


}
