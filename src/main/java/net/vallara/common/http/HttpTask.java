/*
 * Runs one HTTP request described by an HttpRequestConfig through HttpClient, either inline on the
 * caller's thread (startSync) or on a new worker thread whose callbacks go to an Android Handler
 * (startWithHandler, startAsync). execute allows the Init to Running step only once, arms a
 * connect timeout in async mode and hands off to doRequest. doRequest builds the client, sends
 * headers and any upload body or multipart form, reads the status line and headers, then streams
 * the body to a file or into memory. Every listener call goes through post, so setting canceled
 * silences all later callbacks; failures end in notifyError and success in onComplete.
 */
package net.vallara.common.http;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

import net.vallara.common.http.client.HttpClient;
import net.vallara.common.http.client.HttpClient.HttpMethod;
import net.vallara.common.utils.ErrorInfo;
import net.vallara.common.utils.LogUtils;

import org.json.JSONObject;

/**
 * Instances are single-use: a second start reports error -101 instead of running the request
 * again.
 */
public class HttpTask {

	private boolean runSync = false;
	/**
	 * Volatile because the worker thread polls it in its read loops while finish sets it on the
	 * handler thread when the timeout fires.
	 */
	private volatile boolean canceled = false;
	private Handler handler;
	/**
	 * Armed only in async mode and removed once the connection shows progress (upload output
	 * opened, upload progress, status code read) or the worker ends, so it limits connection setup
	 * rather than total duration.
	 */
	private Runnable timeoutTask;
	protected ErrorInfo error = null;
	protected HttpRequestConfig request;
	protected TaskState state = TaskState.Init;
	private int statusCode = -1;
	private String statusMessage = "";
	private Map<String, String> responseHeaders = new HashMap<>();
	/**
	 * Stays empty when the body is written to downloadFile; it is filled only after the whole body
	 * has been read into memory.
	 */
	private byte[] responseBody = new byte[0];
	private JSONObject responseJson = null;
	private HttpClient client;
	protected ProgressListener progressListener;
	protected DataListener dataListener;
	protected ResponseListener responseListener;
	protected CompletionListener completionListener;

	/**
	 * Init the HttpTask.
	 * Use GET method by default.
	 */
	public HttpTask(String url) {
		this(url, HttpMethod.GET);
	}

	/**
	 * Init the HttpTask.
	 */
	public HttpTask(String url, HttpMethod method) {
		this.state = TaskState.Init;
		request = new HttpRequestConfig(url);
		request.setMethod(method);
	}

	/**
	 * Delivers inline in sync mode, through handler otherwise, and drops the task when no handler
	 * is set. canceled is checked both before queuing and when the task runs, so a callback queued
	 * just before a timeout still does not fire.
	 */
	private void post(Runnable task) {

		if (this.canceled) {
			return;
		}

		Runnable newTask = new Runnable() {
			@Override
			public void run() {
				if (canceled) {
					return;
				}
				task.run();
			}
		};

		if (runSync) {
			newTask.run();
		} else if (handler != null) {
			handler.post(newTask);
		}
	}

	/**
	 * The worker thread is not stopped, but with canceled set its read loops break at the next
	 * chunk and every posted callback is dropped.
	 */
	private void finish() {
		canceled = true;
		clearListeners();
		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}
	}

	/**
	 * Calls onError directly rather than through notifyError, because that posted callback would
	 * run after finish sets canceled and would be dropped.
	 */
	private void onTimeout() {
		state = TaskState.Failed;
		if (completionListener != null)
			completionListener.onError(HttpTask.this, new ErrorInfo(-107, "Connect timeout"));
		finish();
	}

	/**
	 * In sync mode returns doRequest's error, or null on success; in async mode always returns
	 * null and results arrive only through listeners.
	 */
	private ErrorInfo execute() {
		this.error = null;

		if (state != TaskState.Init) {
			this.error = new ErrorInfo(-101, "Connection has run!");
			notifyError(error);
			return error;
		}

		this.state = TaskState.Running;

		if (runSync) {
			//just execute
			return doRequest();
		} else {
			//need a handler, and start a thread
			timeoutTask = new Runnable() {
				@Override
				public void run() {
					onTimeout();
				}
			};
			// postDelayed takes milliseconds, so a connectTimeout of 15000 runs onTimeout on the
			// handler thread after 15 s unless it is removed first.
			handler.postDelayed(timeoutTask, request.connectTimeout);

			new Thread(new Runnable() {
				@Override
				public void run() {
					doRequest();
					handler.removeCallbacks(timeoutTask);
				}
			}).start();

			return null;
		}
	}

	private void clearListeners() {
		LogUtils.log("SharpLog", "cleanListener");
		completionListener = null;
		progressListener = null;
		responseListener = null;
		dataListener = null;
	}

	public String getResponseHeader(String field) {
		return responseHeaders.get(field);
	}

	// methods for setting properties of connection.
	public HttpTask setReadTimeout(int timeout) {
		this.request.setReadTimeout(timeout);
		return this;
	}

	public HttpTask setDownloadFile(File downloadFile) {
		this.request.setDownloadFile(downloadFile);
		return this;
	}

	public HttpTask addHeaders(Map<String, String> headers) {
		this.request.headers.addAll(headers);
		return this;
	}

	public HttpTask setCompletionListener(CompletionListener completionListener) {
		this.completionListener = completionListener;
		return this;
	}

	public void startSync() {
		runSync = true;
		execute();
	}

	public void startWithHandler(Handler handler) {
		runSync = false;
		this.handler = handler;
		execute();
	}

	public void startAsync() {
		// The no-argument Handler binds to the calling thread's Looper, so startAsync must be
		// called from a thread that has one.
		startWithHandler(new Handler());
	}

	public HttpTask setConnectTimeout(int timeout) {
		this.request.setConnectTimeout(timeout);
		return this;
	}

	public TaskState getState() {
		return state;
	}

	public boolean isSuccess() {
		// Needs Finished state, no error and a 2xx or 3xx code, so 304 counts and 404 does not.
		// Finished is set inside a posted callback, so in async mode this stays false until the
		// handler has run it.
		return (this.state == TaskState.Finished & this.error == null & (this.statusCode >= 200 && this.statusCode < 400));
	}

	public int getStatusCode() {
		return statusCode;
	}

	public long getContentLength() {
		try {
			// A missing header makes parseLong receive null and throw, so absent and malformed
			// lengths both yield 0; the lookup key is case-sensitive.
			return Long.parseLong(getResponseHeader("Content-Length"));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Get all received headers as a map.<br>
	 * Use <code>map.get("field-name")</code> to get a header value by it's name.
	 * key is case-sensitively.
	 */
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	/**
	 * Returns the recorded error or null. The canceled checks at the start and after the upload
	 * set -104 without calling notifyError, so no listener hears about them.
	 */
	protected ErrorInfo doRequest() {

		if (this.canceled) {
			error = new ErrorInfo(-104, "connection is canceled");
		} else {

			try {
				HttpClient.validateUrl(request.url);
			} catch (Exception e) {
				error = new ErrorInfo(-103, "URL is invalid:" + e.getMessage());
				notifyError(error);
				return this.error;
			}

			if (request.uploadFile != null) {
				try {
					this.request.uploadInput = new BufferedInputStream(new FileInputStream(request.uploadFile));
				} catch (FileNotFoundException e) {
					error = new ErrorInfo(-102, "upload file not found");
					notifyError(error);
					return this.error;
				}
			}

			try {
				// Non-empty params go through the method-specific static factory; otherwise the
				// client is built from the url and method alone.
				if (request.params != null && request.params.size() > 0) {
					switch (request.method) {
						case GET:
							client = HttpClient.get(request.url, request.params, true);
							break;
						case POST:
							client = HttpClient.post(request.url, request.params, true);
							break;
						case PUT:
							client = HttpClient.put(request.url, request.params, true);
							break;
						case DELETE:
							client = HttpClient.delete(request.url, request.params, true);
							break;
						case HEAD:
							client = HttpClient.head(request.url, request.params, true);
							break;
					}
				} else {
					client = new HttpClient(request.url, request.method);
				}

				client.useCaches(request.useCaches).connectTimeout(request.connectTimeout)
						.readTimeout(request.readTimeout).followRedirects(request.followRedirects);

				//user-agent
				client.userAgent(request.userAgent);

				//headers
				Map<String, ArrayList<String>> requestHeaders = request.headers.getAll();
				// Several values for one header are joined with ';', so ["a","b"] is sent as
				// "a;b". Empty lists are skipped, and User-Agent is skipped because it was already
				// set from request.userAgent.
				if (requestHeaders != null && !requestHeaders.isEmpty()) {
					for (Map.Entry<String, ArrayList<String>> header : requestHeaders.entrySet()) {
						List<String> headerValue = header.getValue();
						if (headerValue == null || headerValue.size() <= 0)
							continue;

						String key = header.getKey();
						if (key.equalsIgnoreCase("User-Agent"))
							continue;

						StringBuilder v = new StringBuilder(headerValue.get(0));
						for (int i = 1; i < headerValue.size(); i++) {
							v.append(";").append(headerValue.get(i));
						}
						client.header(key, v.toString());
					}
				}

				//content
				if (request.method == HttpMethod.POST || request.method == HttpMethod.PUT) {

					// A raw upload stream takes precedence over multipart parts, and multipart
					// parts are sent only for POST.
					if (request.uploadInput != null) //upload file
					{
						InputStream in = new BufferedInputStream(request.uploadInput, request.uploadBufferSize); //buffer

						try {
							client.openOutput();
							// Disarming the timeout once the output is open keeps a slow upload
							// from being cut off by the connect timeout.
							if (timeoutTask != null) handler.removeCallbacks(timeoutTask);

							HttpClient.RequestOutputStream out = client.getOutput();

							final byte[] data = new byte[request.uploadBufferSize];

							int read;
							long uploaded = 0;
							// Progress is cumulative: with a 4096-byte buffer and a 10000-byte
							// file, reads of full size report 4096, 8192 and then 10000.
							while ((read = in.read(data)) != -1) {
								if (canceled) {
									break;
								}

								out.write(data, 0, read);

								uploaded += read;
								final long count = uploaded;
								post(new Runnable() {
									@Override
									public void run() {
										if (progressListener != null)
											progressListener.onProgress(HttpTask.this, count);
									}
								});
							}
						} catch (IOException e) {
							error = new ErrorInfo(-105, "Upload File Exception:" + e.getMessage());
							notifyError(error);
							return this.error;
						} finally {
							try {
								in.close();
								request.uploadInput.close();
							} catch (IOException ignored) {

							}
						}
					} else if (request.method == HttpMethod.POST && request.multiParts != null && request.multiParts.size() > 0) {
						for (MultiPart part : request.multiParts) {
							try {
								if (part.isFile()) {

									// The hook is installed for each file part and also disarms
									// the connect timeout on the first upload progress.
									client.setUploadProgress(new HttpClient.UploadProgress() {
										@Override
										public void onUpload(final long progress, long length) {
											if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
											post(new Runnable() {
												@Override
												public void run() {
													if (progressListener != null)
														progressListener.onProgress(HttpTask.this, progress);
												}
											});
										}
									});

									InputStream in = part.getInputStream();
									// A part without a ready stream is opened from its file; a
									// missing file aborts the whole request with -102.
									if (in == null) {
										try {
											in = new BufferedInputStream(new FileInputStream(part.getFile()));
										} catch (FileNotFoundException e) {
											error = new ErrorInfo(-102, "upload file not found");
											notifyError(error);
											return this.error;
										}
									}
									client.filePart(part.getName(), part.getFileName(), part.getContentType(), in);
								} else {
									client.formField(part.getName(), part.getValue());
								}
							} catch (IOException e) {
								error = new ErrorInfo(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
								notifyError(error);
								return this.error;
							}
						}
					}
				}

				//////////////////////////////////////////////////////////////////////
				//download
				if (canceled) {
					error = new ErrorInfo(-104, "connection is canceled");
					return error;
				}

				//status-line
				statusCode = client.code();
				// The server has answered once the status code is read, so the connect timeout is
				// no longer needed.
				if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
				statusMessage = client.message();

				//response headers
				Map<String, List<String>> responseHeaders = client.headers();
				this.responseHeaders = new HashMap<>();
				// Several values for one field are joined with ',', and keys keep the case
				// returned by client.headers().
				for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
					String headerContent = TextUtils.join(",", entry.getValue());
					this.responseHeaders.put(entry.getKey(), headerContent);
				}

				//响应信息
				post(new Runnable() {
					@Override
					public void run() {
						if (responseListener != null) responseListener.onResponse(HttpTask.this);
					}
				});

				//从下载流中读取字节保存
				if (request.downloadFile != null && statusCode >= 200 && statusCode < 300) {
					try {

						//delete cache
						if (statusCode != HttpURLConnection.HTTP_PARTIAL) //disable breakpoint download
						{
							// A 206 Partial Content response appends to the existing file to
							// resume it; any other 2xx deletes the file first so it holds only
							// this response.
							request.downloadFile.delete();
						}

						FileOutputStream fos = new FileOutputStream(request.downloadFile, statusCode == HttpURLConnection.HTTP_PARTIAL); //append when resume download.
						request.downloadOutput = new BufferedOutputStream(fos);
					} catch (Exception e) {
						error = new ErrorInfo(-102, "download file can't access");
						notifyError(error);
						return this.error;
					}
				}

				// Non-2xx responses, and requests without downloadFile, collect the body into
				// responseBody instead.
				InputStream in = new BufferedInputStream(client.stream(), request.downloadBufferSize);
				final byte[] data = new byte[request.downloadBufferSize]; //buffer
				final long length = getContentLength();
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				long downloaded = 0;

				try {

					int read;
					while ((read = in.read(data)) != -1) {

						if (canceled) {
							break;
						}

						// Each chunk needs its own copy because data is overwritten by the next
						// read while the posted onData may run later on the handler thread.
						final byte[] piece = new byte[read];

						// Running total for onData: chunks of 8192, 8192 and 3616 give 8192, 16384
						// and 20000, passed with length from Content-Length or 0.
						final long curr = downloaded + read;

						System.arraycopy(data, 0, piece, 0, read);

						if (request.downloadOutput != null) {
							request.downloadOutput.write(piece);
						} else {
							bs.write(piece);
						}

						post(new Runnable() {
							@Override
							public void run() {
								if (dataListener != null) {
									dataListener.onData(HttpTask.this, piece, curr, length);
								}
							}
						});

						downloaded = curr;
					}

					if (request.downloadOutput == null) {
						responseBody = bs.toByteArray();
						bs = null;
					} else {
						request.downloadOutput.close(); // flushes; a failure (e.g. disk full) is reported below
					}
				} catch (IOException e) {
					error = new ErrorInfo(-105, "Get Response Data Bytes, Exception:" + e.getMessage());
					notifyError(error);
					return this.error;
				} finally {
					try {
						if (request.downloadOutput != null) request.downloadOutput.close();
						in.close();
						if (bs != null) bs.close();
					} catch (IOException ignored) {
					}
				}

				//finish
				post(new Runnable() {
					@Override
					public void run() {
						// Because Finished is set inside the posted callback, a task canceled
						// before the callback runs never reaches Finished.
						state = TaskState.Finished;
						if (completionListener != null) {
							completionListener.onComplete(HttpTask.this);
						}
					}
				});

			} catch (Exception e) {
				// Any other exception, including one thrown by HttpClient, is reported as -1.
				error = new ErrorInfo(-1, "Exception:" + e.getMessage());
				notifyError(error);
				return this.error;
			} finally {
				try {
					if (request.uploadInput != null) request.uploadInput.close();
					// Runs on every path out of the try, success included, so the connection is
					// always released.
					if (client != null) client.disconnect();
				} catch (Exception e) {
					//ignored
				}
			}

		}

		return this.error;
	}

	protected void notifyError(final ErrorInfo error) {
		post(new Runnable() {
			@Override
			public void run() {
				// Failed is set only when this callback runs, so a canceled task keeps its
				// previous state.
				state = TaskState.Failed;
				if (completionListener != null) completionListener.onError(HttpTask.this, error);
			}
		});
	}

	//status
	public enum TaskState {
		Init, Running, Finished, Failed, Canceled
	}

	// listener
	public interface ProgressListener {
		/**
		 * uploadedBytes is the total sent so far, not the size of the latest chunk.
		 */
		public void onProgress(HttpTask task, long uploadedBytes);
	}

	public interface ResponseListener {
		public void onResponse(HttpTask task);
	}

	public interface DataListener {
		/**
		 * data holds only the latest chunk, curr counts all bytes received including it, and
		 * length is 0 when Content-Length is missing or malformed.
		 */
		public void onData(HttpTask task, byte[] data, long curr, long length);
	}

	public interface CompletionListener {
		public void onComplete(HttpTask task);

		public void onError(HttpTask task, ErrorInfo error);
	}
}
