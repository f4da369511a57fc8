/*
 * Runs one HTTP exchange per instance through HttpConnection, either blocking on the caller's
 * thread (startSync) or on a new worker thread whose callbacks are posted to an Android Handler.
 * Setters write into a RequestParams built by the constructor. doStart moves state from Init to
 * Running and arms a timeout on the handler. doRequest then builds the connection, adds headers
 * and a body (raw stream or multipart form), reads status and headers, and streams the body to a
 * file or to memory. Every listener call except the timeout failure goes through postCallback,
 * which drops it once the shared volatile canceled flag is set by cancel or onTimeout.
 */
package com.tormerio.commons.network;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.tormerio.commons.network.http.HttpConnection;
import com.tormerio.commons.network.http.HttpConnection.HttpMethod;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.HSLog;

/**
 * 异步HTTP请求，回调通过绑定的Handler切换线程，也可以同步阻塞执行。
 */
public class AsyncHttpRequest {
    //请求参数
    protected RequestParams params;
    //请求状态，初始状态Init
    protected RequestState state = RequestState.Init;
    //同步请求
    private boolean synchronous = false;
    //是否已取消，初始未取消
    private volatile boolean canceled = false;

    //异步回调使用的Handler
    private Handler handler;
    //超时任务
    private Runnable timeoutTask;

    //上次请求异常情况返回
    protected HSError error = null;
    //回复数据的HTTP状态码
    private int responseCode = -1;
    //回复数据的状态描述
    private String responseMessage = "";
    //获取回复数据的头
    private Map<String, String> responseHeaders = new HashMap<String, String>();

    //回复数据缓存，仅在无需要下载到文件时使用（params.downloadFile=null，或状态码不是2xx）
    private byte[] responseBytes = new byte[0];
    //json解析之后的对象
    private JSONObject jsonResponse = null;

    //网络请求定义
    private HttpConnection connection;

    /*******************************************************
     *  Listeners
     */
    protected ResultListener resultListener;
    /**
     * Called once status and headers are stored, before any body bytes are read.
     */
    protected ResponseListener responseListener;
    /**
     * Gets each body chunk as its own copy, with the running byte count and the Content-Length
     * total.
     */
    protected DataListener dataListener;
    /**
     * Gets cumulative uploaded byte counts, from either the raw upload loop or HttpConnection's
     * multipart progress.
     */
    protected ProgressListener progressListener;

    /**
     * @param method HttpMethod for this request:GET, POST, PUT and DELETE etc.
     */
    public AsyncHttpRequest(String url, HttpMethod method) {
        // Every setter writes into this RequestParams, so only url and method are fixed here and
        // all other options must be set before a start call.
        state = RequestState.Init;
        params = new RequestParams(url);
        params.setMethod(method);
    }

    /*******************************************************
     *  多线程同步函数
     */

    //任务回调，使用handler切换线程回调。
    private void postCallback(final Runnable callback) {
        // Checked both now and again when the wrapper runs, so a cancel between posting and
        // running on the handler thread still suppresses the callback.
        if (canceled) {
            return;
        }
        Runnable run = new Runnable() {
            public void run() {
                if (canceled) {
                    return;
                }
                callback.run();
            }
        };
        // In synchronous mode callbacks run inline on the calling thread; in async mode they only
        // run if a handler was given.
        if (synchronous) {
            run.run();
        } else {
            if (handler != null) {
                handler.post(run);
            }
        }
    }

    private void finish() {
        // Setting canceled stops the upload and read loops in doRequest and blocks any callback
        // not yet delivered; listeners are then nulled so the request no longer holds them.
        canceled = true;
        clearListeners();
        // timeoutTask is only set by an async start, so a synchronous or never-started request
        // skips this.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    private void onTimeout() {
        // Runs on the handler thread when params.timeout milliseconds pass before the worker
        // removes the task; it reports -107 directly rather than through postCallback, then finish
        // makes later worker callbacks drop.
        state = RequestState.Failed;
        if (resultListener != null) {
            resultListener.onFailure(this, new HSError(-107, "Connect timeout"));
        }
        finish();
    }

    /*************************************************************************
     *  内部启动方法
     */
    //开始线程执行、建立链接、发送请求、回复或者错误处理、回调到主线程
    private HSError doStart() {
        // Cleared so an earlier error does not linger; a second start on the same object fails
        // with -101 because state has already left Init.
        error = null;
        if (state != RequestState.Init) {
            error = new HSError(-101, "Connection has run!");
            notifyError(error);
            return error;
        }
        state = RequestState.Running;
        // Synchronous runs skip the timeout task entirely and return doRequest's error directly.
        if (synchronous) {
            return doRequest();
        }
        timeoutTask = new Runnable() {
            public void run() {
                onTimeout();
            }
        };
        // A timeout of 0 or below means no deadline; for example setTimeout(10000) posts onTimeout
        // 10 seconds after start.
        if (params.timeout > 0) {
            handler.postDelayed(timeoutTask, params.timeout);
        }
        new Thread(new Runnable() {
            public void run() {
                doRequest();
                // Removed once doRequest returns on any path, so onTimeout only fires for requests
                // still in flight.
                handler.removeCallbacks(timeoutTask);
            }
        }).start();
        // Async starts return null here; their errors arrive through ResultListener.onFailure.
        return null;
    }

    private void clearListeners() {
        HSLog.debug("SharpLog", "cleanListener");
        this.resultListener = null;
        this.progressListener = null;
        this.responseListener = null;
        this.dataListener = null;
    }

    public AsyncHttpRequest setTimeout(int timeout) {
        // Milliseconds, enforced only for async starts through onTimeout.
        params.setTimeout(timeout);
        return this;
    }

    //请求成功和失败回调函数
    public AsyncHttpRequest setResultListener(ResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    /*******************************************************
     *  各类参数设置
     */
    public AsyncHttpRequest setBody(String body) {
        // getBytes encodes with the platform default charset.
        params.setBody(body.getBytes());
        return this;
    }

    //需要处理的头也立即赋值
    public AsyncHttpRequest addHeader(String key, String value) {
        // Several values for one key are kept and later joined with ';' into a single header; a
        // User-Agent entry here is skipped in favour of params.userAgent.
        params.headers.add(key, value);
        return this;
    }

    /*
     * 表单设置
     */
    public AsyncHttpRequest setFormParts(List<FormPart> parts) {
        // Form parts are only sent for POST, and only when no upload file or stream is set.
        params.setFormParts(parts);
        return this;
    }

    /**
     * 设置请求参数
     *
     * @param httpParams 请求参数
     */
    public AsyncHttpRequest setParams(Map<String, String> httpParams) {
        // When this map is non-empty, doRequest builds the connection through HttpConnection's
        // per-method factory with these params instead of the plain constructor.
        params.setHttpParams(httpParams);
        return this;
    }

    protected JSONObject parseJson(byte[] data) {
        JSONObject jsonObject;
        try {
            // Decodes with the platform default charset; malformed JSON yields null, and the
            // exception is logged only when HSLog.isDebugging() is true.
            jsonObject = new JSONObject(new String(data));
        } catch (JSONException e) {
            if (HSLog.isDebugging()) {
                HSLog.error(e.toString());
            }
            jsonObject = null;
        }
        return jsonObject;
    }

    /******************************************************
     * 启动连接
     ******************************************************/
    //同步阻塞执行发送请求
    public void startSync() {
        // Blocks the caller until the body is read; doStart's return value is dropped here, so
        // check getError or isSuccessful afterwards.
        synchronous = true;
        doStart();
    }

    //启动异步线程请求
    public void startOnHandler(Handler handler) {
        this.synchronous = false;
        // This handler decides which thread runs every callback, including the timeout.
        this.handler = handler;
        doStart();
    }

    public void startOnNewHandler() {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        this.startOnHandler(new Handler());
    }

    //通知错误，状态置为失败
    protected void notifyError(final HSError error) {
        postCallback(new Runnable() {
            public void run() {
                // state becomes Failed only when this runs, so in async mode it stays Running
                // until the handler gets to it, and never changes if a cancel lands first.
                state = RequestState.Failed;
                if (resultListener != null) {
                    resultListener.onFailure(AsyncHttpRequest.this, error);
                }
            }
        });
    }

    public AsyncHttpRequest setMaxRetries(int maxCount) {
        // Applied to HttpConnection.setMaxRetries when doRequest builds the connection.
        this.params.setMaxRetries(maxCount);
        return this;
    }

    /*******************************************************
     *  请求结果查询
     */
    //查询回复头数据
    public String getHeader(String key) {
        // Keys are stored exactly as the connection returned them, and HashMap lookup is
        // case-sensitive.
        return responseHeaders.get(key);
    }

    /**
     * Returns true only when the request has finished without error and the response code is in [200, 400).
     */
    public boolean isSuccessful() {
        // The non-short-circuit & gives the same result as && here; 3xx codes count, so a 304 with
        // state Finished and no error returns true.
        return (state == RequestState.Finished) & (error == null) &
                (responseCode >= 200 && responseCode < 400);
    }

    public long getContentLength() {
        // A missing or non-numeric Content-Length gives 0, since Long.parseLong throws
        // NumberFormatException for null or bad text and that is caught below.
        long length = 0;
        try {
            String contentLength = getHeader("Content-Length");
            length = Long.parseLong(contentLength);
        } catch (Exception e) {
            length = 0;
        }
        return length;
    }

    public String getResponseText() {
        // Empty when the body went to downloadFile or no response has been read; decoded with the
        // platform default charset.
        return new String(responseBytes);
    }

    public JSONObject getJson() {
        // Parsed lazily and cached; a failed parse leaves null, so the parse is tried again on
        // each call.
        if (jsonResponse == null && responseBytes != null) {
            jsonResponse = parseJson(responseBytes);
        }
        return jsonResponse;
    }

    /**
     * 返回最近一次请求的错误，没有错误时为null。
     */
    public HSError getError() {
        return error;
    }

    /**
     * 任务可以被取消
     */
    public void cancel() {
        HSLog.debug("SharpLog", "cancel has been invoked");
        // State becomes Canceled at once; a running worker sees the flag at its next check,
        // returning -104 or leaving the read loop, and no further callbacks are delivered.
        state = RequestState.Canceled;
        finish();
    }

    //同步执行请求并处理回复数据，阻塞当前线程
    protected HSError doRequest() {
        // Catches a cancel that landed between start and the worker thread reaching this point;
        // -104 is returned only, never posted.
        if (canceled) {
            error = new HSError(-104, "connection is canceled");
            return error;
        }
        try {
            // A bad URL reports -103 before any connection or file stream is opened.
            HttpConnection.validateUrl(params.url);
        } catch (Exception e) {
            error = new HSError(-103, "URL is invalid:" + e.getMessage());
            notifyError(error);
            return error;
        }
        // The stream opened here is only written for POST or PUT, but the outer finally closes it
        // for any method.
        if (params.uploadFile != null) {
            try {
                params.uploadStream = new BufferedInputStream(new FileInputStream(params.uploadFile));
            } catch (FileNotFoundException e) {
                error = new HSError(-102, "upload file not found");
                notifyError(error);
                return error;
            }
        }
        try {
            /******************************************************
             *  创建新连接开始执行任务。
             */
            if (params.httpParams != null && params.httpParams.size() > 0) {
                // Each method in the switch has a factory taking the params map, with true passed
                // as the third argument in every case.
                switch (params.method) {
                    case GET:
                        this.connection = HttpConnection.get(params.url, params.httpParams, true);
                        break;
                    case DELETE:
                        this.connection = HttpConnection.delete(params.url, params.httpParams, true);
                        break;
                    case HEAD:
                        this.connection = HttpConnection.head(params.url, params.httpParams, true);
                        break;
                    case POST:
                        this.connection = HttpConnection.post(params.url, params.httpParams, true);
                        break;
                    case PUT:
                        this.connection = HttpConnection.put(params.url, params.httpParams, true);
                        break;
                }

            } else {
                this.connection = new HttpConnection(params.url, params.method);
            }
            // These options from RequestParams are applied to the connection on both branches
            // above.
            this.connection.setUseCaches(params.useCaches).setMaxRetries(params.maxRetries)
                    .setReadTimeout(params.readTimeout).setFollowRedirects(params.followRedirects);

            this.connection.setUserAgent(params.userAgent);

            Map<String, ArrayList<String>> rawHeaders = params.headers.getAll();
            if (rawHeaders != null && !rawHeaders.isEmpty()) for (Map.Entry<String, ArrayList<String>> entry : rawHeaders.entrySet()) {
                List<String> values = entry.getValue();
                if (values != null && values.size() > 0) {
                    final String key = entry.getKey();
                    // User-Agent is already set through setUserAgent above, so a header of that
                    // name is not added again.
                    if (key.equalsIgnoreCase("User-Agent"))
                        continue;
                    // Values are joined with ';', so ["a=1", "b=2"] becomes "a=1;b=2".
                    StringBuilder headers = new StringBuilder(values.get(0));
                    for (int i = 1; i < values.size(); i++) {
                        headers.append(";");
                        headers.append(values.get(i));
                    }
                    String value = headers.toString();
                    connection.addHeader(key, value);
                }
            }
            //设置上传数据，或者直接使用常量或者使用流来上传
            if ((params.method == HttpMethod.POST) || (params.method == HttpMethod.PUT)) {
                // A raw upload stream takes priority, so form parts are ignored whenever one is
                // set.
                if (params.uploadStream != null) {
                    final BufferedInputStream uploadBodyIns = new BufferedInputStream(params.uploadStream, params.uploadBufferSize);
                    try {
                        connection.beginBody();
                        HttpConnection.BodyWriter writer = connection.getBodyWriter();
                        byte[] buffer = new byte[params.uploadBufferSize];
                        int n;
                        long uploaded = 0;
                        // Each chunk is written, then reported as a cumulative count; with an
                        // 8192-byte buffer and a 20000-byte file the reports could be 8192, 16384,
                        // 20000.
                        while ((n = uploadBodyIns.read(buffer)) != -1) {
                            // Cancel stops writing mid-body; the canceled check after this block
                            // then returns -104 before any response is read.
                            if (canceled) {
                                break;
                            }
                            writer.write(buffer, 0, n);
                            uploaded += n;
                            final long written = uploaded;
                            postCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressListener != null) {
                                        progressListener.onProgress(AsyncHttpRequest.this, written);
                                    }
                                }
                            });
                        }

                    } catch (IOException ex) {
                        error = new HSError(-105, "Upload File Exception:" + ex.getMessage());
                        notifyError(error);
                        return error;
                    } finally {
                        try {
                            uploadBodyIns.close();
                            // Both the buffering wrapper and the underlying stream are closed
                            // here, and the outer finally closes params.uploadStream again.
                            params.uploadStream.close();
                        } catch (IOException ex) {
                        }
                    }
                } else if ((params.method == HttpMethod.POST) && (params.formParts != null) && params.formParts.size() > 0) {
                    try {
                        for (FormPart formPart : params.formParts) {
                            if (formPart.isFile()) {
                                //add upload listener
                                connection.setUploadProgressListener(new HttpConnection.UploadProgressListener() {
                                    @Override
                                    public void onProgress(final long done, long total) {
                                        postCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (progressListener != null) {
                                                    progressListener.onProgress(AsyncHttpRequest.this, done);
                                                }
                                            }
                                        });
                                    }
                                });
                                InputStream inputStream = formPart.getInputStream();
                                // A part without its own stream falls back to opening its file; a
                                // missing file ends the request with -102.
                                if (inputStream == null) {
                                    try {
                                        inputStream = new BufferedInputStream(new FileInputStream(formPart.getFile()));
                                    } catch (FileNotFoundException ex) {
                                        error = new HSError(-102, "upload file not found");
                                        notifyError(error);
                                        return error;
                                    }
                                }
                                connection.addFilePart(formPart.getName(), formPart.getFileName(), formPart.getContentType(), inputStream);
                            } else {//普通编码的Form Part
                                connection.addFormField(formPart.getName(), formPart.getValue());
                            }
                        }
                    } catch (IOException ex) {
                        error = new HSError(-105, "Upload Multi Parts IO Exception:" + ex.getMessage());
                        notifyError(error);
                        return error;
                    }
                }
            }

            //发送请求，并且接收数据回复
            if (canceled) {
                // Checked once the body has been sent and before the response status is read.
                error = new HSError(-104, "connection is canceled");
                return error;
            }
            this.responseCode = connection.getResponseCode();
            this.responseMessage = connection.getResponseMessage();
            //处理回复头数据
            Map<String, List<String>> headers = connection.getHeaderFields();

            // A new map replaces any earlier one; multi-valued headers are joined with ',', so two
            // Set-Cookie values "a=1" and "b=2" become "a=1,b=2".
            this.responseHeaders = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                responseHeaders.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
            }
            // Fires once status and headers are stored and before any body bytes, so the listener
            // can already use getHeader or getContentLength.
            postCallback(new Runnable() {
                @Override
                public void run() {
                    if (responseListener != null) {
                        responseListener.onResponse(AsyncHttpRequest.this);
                    }
                }
            });

            //处理数据回复，
            if (params.downloadFile != null && responseCode >= 200 && responseCode < 300) {
                // Only a 2xx response goes to downloadFile; any other status, such as an error
                // page, is read into responseBytes instead.
                FileOutputStream outputStream;
                try {
                    //断点续传，如果服务器不支持Range等不支持部分下载的Http头和状态码，就要全部开始下载。
                    if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        // Any 2xx other than 206 Partial Content carries the whole body, so the
                        // old file is deleted and written afresh; with 206 the file is opened in
                        // append mode and continues at its end.
                        params.downloadFile.delete();
                    }
                    outputStream = new FileOutputStream(params.downloadFile, (responseCode == HttpURLConnection.HTTP_PARTIAL));
                    params.downloadStream = new BufferedOutputStream(outputStream);
                } catch (Exception e) {
                    error = new HSError(-102, "download file can't access");
                    notifyError(error);
                    return error;
                }
            }
            // Any exception here, or from building the connection or reading the status, falls to
            // the outer catch and is reported as code -1.
            final InputStream responseStream = new BufferedInputStream(connection.getInputStream(), params.downloadBufferSize);

            //未指定下载文件时，回复数据缓存在内存中
            //params.downloadFile != null 且状态码为2xx时避免内存模式，直接下载到文件。
            final byte[] buffer = new byte[params.downloadBufferSize];
            int read;
            //回复数据的总长度，来自Content-Length
            final long total = getContentLength();
            long done = 0;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                // The canceled check comes after each read, so a cancel is noticed once the
                // current read returns; the success callback that follows is then dropped by
                // postCallback.
                while ((read = responseStream.read(buffer)) != -1 && (!canceled)) {
                    // A fresh copy is needed because buffer is reused by the next read while the
                    // posted callback may run later on the handler thread.
                    final byte[] chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);
                    done += read;
                    if (params.downloadStream != null) {
                        params.downloadStream.write(chunk);
                    } else {
                        outputStream.write(chunk);
                    }
                    final long finalDone = done;
                    postCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (dataListener != null) {
                                dataListener.onData(AsyncHttpRequest.this, chunk, finalDone, total);
                            }
                        }
                    });
                }
                // Memory mode keeps the whole body in responseBytes; file mode leaves
                // responseBytes unchanged.
                if (params.downloadStream == null) {
                    responseBytes = outputStream.toByteArray();
                } else {
                    params.downloadStream.close(); // flushes; a failure (e.g. disk full) is reported below
                }
            } catch (IOException ex) {
                error = new HSError(-105, "Get Response Data Bytes, Exception:" + ex.getMessage());
                notifyError(error);
                return error;
            } finally {
                try {
                    // Closing here also covers the exception path, where the close after the loop
                    // was never reached.
                    if (params.downloadStream != null) {
                        params.downloadStream.close();
                    }
                    responseStream.close();
                    outputStream.close();
                } catch (IOException ex) {
                }
            }
            //下载完成
            ///////////////////////////////////////////////////////////////////////////////////
            ///////////////////Success REQUEST!!!!!/////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////////////
            postCallback(new Runnable() {
                @Override
                public void run() {
                    // Finished is set on the callback thread, so isSuccessful turns true only
                    // after this runs; a cancel before it runs leaves state Canceled.
                    state = RequestState.Finished;
                    if (resultListener != null) {
                        resultListener.onSuccess(AsyncHttpRequest.this);
                    }
                }
            });
        } catch (Exception ex) {
            // Every other exception inside the try ends here as code -1 carrying its message.
            error = new HSError(-1, "Exception:" + ex.getMessage());
            notifyError(error);
            return error;
        } finally {
            //请求结束，断开连接做最后的工作。
            if (params.uploadStream != null) {
                try {
                    params.uploadStream.close();
                } catch (IOException ex) {
                }
            }
            // Disconnects on every exit from the try, including errors and a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    //请求状态
    public enum RequestState {
        /**
         * doStart only accepts Init; Running is set by doStart, Finished by the success callback,
         * Failed by notifyError or onTimeout, and Canceled by cancel.
         */
        Init, Running, Finished, Failed, Canceled
    }

    //请求结果
    public interface ResultListener {
        /**
         * Posted after the body is fully read, even for non-2xx statuses, so call isSuccessful to
         * check the status code.
         */
        public void onSuccess(AsyncHttpRequest request);

        /**
         * Codes posted here: -101 restart, -102 file access, -103 bad URL, -105 I/O while
         * uploading or reading, -107 timeout, -1 any other exception.
         */
        public void onFailure(AsyncHttpRequest request, HSError error);
    }

    //请求进度
    public interface ProgressListener {
        /**
         * uploadedBytes is a running total, not the size of one chunk.
         */
        public void onProgress(AsyncHttpRequest request, long uploadedBytes);
    }

    //请求回复，可以获取reuqest的http response中的数据
    public interface ResponseListener {
        public void onResponse(AsyncHttpRequest request);
    }

    //请求下载数据
    public interface DataListener {
        /**
         * downloadBytes is the running total including data; totalBytes is 0 when the length is
         * unknown.
         */
        public void onData(AsyncHttpRequest request, byte[] data, long downloadBytes, long totalBytes);
    }
}
