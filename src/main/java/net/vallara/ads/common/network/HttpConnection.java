/*
 * Runs one HTTP request, configured through chained setters on an HttpRequest and started once.
 * After start(), execution moves to a shared thread pool; a timeout task is posted on the caller's
 * Handler at the same time. performRequest builds an HttpClient, sends headers plus either a raw
 * upload stream or multipart fields, then reads status and headers. It streams the body either
 * into a file or into memory. Every listener callback goes through dispatch, which drops callbacks
 * once the connection is canceled, timed out or released.
 */
package net.vallara.ads.common.network;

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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.vallara.ads.common.network.http.HttpClient;
import net.vallara.ads.common.network.http.HttpClient.HttpMethod;
import net.vallara.ads.common.network.http.HttpClient.ResponseWriter;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnection {
	/**
	 * onFailure is reached through dispatchError, but the timeout path calls it directly on the
	 * handler thread.
	 */
	public interface ResultListener {
		void onSuccess(HttpConnection c);

		void onFailure(HttpConnection c, ErrorInfo e);
	}

	public interface StartListener {
		void onStart(HttpConnection c);
	}

	/**
	 * progress is the cumulative number of bytes uploaded so far, not the size of the last chunk.
	 */
	public interface ProgressListener {
		void onProgress(HttpConnection c, long progress);
	}

	/**
	 * bytesProcessed is cumulative; bytesTotal comes from Content-Length and is 0 when that header
	 * is missing or not a number.
	 */
	public interface DataListener {
		void onData(HttpConnection c, byte[] data, long bytesProcessed, long bytesTotal);
	}

	/**
	 * Init becomes Running in execute; Finished and Failed are set inside dispatched runnables, so
	 * they are applied on the handler thread and skipped if canceled.
	 */
	public enum ConnectionState {
		Init,// created
				Running,// executed
				Finished,// succeeded
				Failed,// exception
				Canceled
	}

	private boolean synchronous = false;
	/**
	 * Volatile because cancel and the timeout write it on the handler thread while the worker's
	 * read and write loops poll it.
	 */
	private volatile boolean canceled = false;
	/**
	 * Target for listener callbacks and the timeout task; in async mode a null handler means
	 * callbacks are silently not delivered.
	 */
	private Handler handler;
	protected DataListener dataListener;
	protected ResultListener resultListener;
	protected StartListener startListener;
	protected ProgressListener progressListener;

	protected HttpRequest request;
	protected ErrorInfo error = null;
	protected ConnectionState state = ConnectionState.Init;
	private HttpClient client;

	/**
	 * Response fields keep these defaults (-1, empty message, no headers, empty body) until
	 * performRequest reads a response.
	 */
	private int responseCode = -1;
	private String responseMessage = "";
	private Map<String, String> responseHeaders = new HashMap<>();
	private byte[] responseBody = new byte[0];
	private JSONObject responseJson = null;

	/**
	 * Created lazily and shared by all instances: 1 to 4 threads and a queue of 4. When all are
	 * full, the oldest queued request is discarded, and only its pending timeout will then report
	 * a failure.
	 */
	private static ThreadPoolExecutor sharedExecutor;

	/**
	 * Posted with the connect timeout when the request is submitted, so time spent waiting in the
	 * pool queue counts toward the timeout.
	 */
	private Runnable timeoutTask;

	public HttpConnection(String url) {
		this(url, HttpClient.HttpMethod.GET);
	}

	public HttpConnection(String url, HttpMethod method) {
		this.state = ConnectionState.Init;
		request = new HttpRequest(url);
		request.setMethod(method);
	}

	/**
	 * canceled is checked both before posting and when the runnable runs, so callbacks queued just
	 * before a cancel are still dropped.
	 */
	private void dispatch(final Runnable r) {
		if (canceled)
			return;
		Runnable dispatcher = new Runnable() {
			@Override
			public void run() {
				if (canceled)
					return;
				r.run();
			}
		};
		if (synchronous) {
			dispatcher.run();
		} else {
			if (handler != null)
				handler.post(dispatcher);
		}
	}

	/**
	 * Setting canceled stops both the worker loops and any pending dispatches; the listeners are
	 * then nulled so nothing further reaches them.
	 */
	private void release() {
		canceled = true;
		clearListeners();
		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}
	}

	/**
	 * Does not stop the worker thread; the release call makes its loops exit at the next canceled
	 * check and drops its later callbacks.
	 */
	private void onTimeout() {
		this.state = ConnectionState.Failed;
		if (resultListener != null) {
			ErrorInfo e = new ErrorInfo(-107, "Connect timeout");
			resultListener.onFailure(this, e);
		}
		release();
	}

	/**
	 * In synchronous mode the error (or null) is returned directly; in async mode it always
	 * returns null, and the outcome arrives through the listeners.
	 */
	private ErrorInfo execute() {
		error = null;
		// A second start leaves the state untouched and reports error -101 through the listener.
		if (this.state != ConnectionState.Init) {
			// ensure not execute twice
			error = new ErrorInfo(-101, "Connection has run!");
			dispatchError(error);
			return error;
		}
		this.state = ConnectionState.Running;

		if (synchronous) {
			return performRequest();
		} else {
			// start timeout supervise task.
			timeoutTask = new Runnable() {
				@Override
				public void run() {
					onTimeout();
				}
			};
			handler.postDelayed(timeoutTask, request.connectTimeout);

			// Synchronized on the class so two connections started together cannot both create the
			// pool.
			synchronized (HttpConnection.class) {
				if (sharedExecutor == null) {
					sharedExecutor = new ThreadPoolExecutor(1, 4, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>
							(4),
							new ThreadPoolExecutor.DiscardOldestPolicy()); // drop oldest request
				}
			}
			sharedExecutor.execute(executeTask);
			return null;
		}
	}

	private void clearListeners() {
		Logger.debugTagged("SharpLog", "cleanListener");
		resultListener = null;
		progressListener = null;
		startListener = null;
		dataListener = null;
	}

	public HttpConnection setConnectTimeout(int millis) {
		request.setConnectTimeout(millis);
		return this;
	}

	public HttpConnection setUploadFile(File file) {
		request.setUploadFile(file);
		return this;
	}

	public HttpConnection setDownloadFile(File file) {
		request.downloadFile = file;
		return this;
	}

	/**
	 * Uses the platform default charset to turn the string into bytes.
	 */
	public HttpConnection setBody(String s) {
		request.setBody(s.getBytes());
		return this;
	}

	public HttpConnection addHeader(String key, String value) {
		request.headers.addHeader(key, value);
		return this;
	}

	public HttpConnection setMultiParts(List<MultiPart> parts) {
		request.setMultiParts(parts);
		return this;
	}

	public HttpConnection addHeaders(Map<String, String> headers) {
		request.headers.addHeaders(headers);
		return this;
	}

	public HttpConnection setResultListener(ResultListener listener) {
		this.resultListener = listener;
		return this;
	}

	public HttpConnection setDataListener(DataListener listener) {
		this.dataListener = listener;
		return this;
	}

	/**
	 * Decodes with the platform default charset; invalid JSON is logged and yields null rather
	 * than throwing.
	 */
	protected JSONObject parseJson(byte[] body) {
		try {
			return new JSONObject(new String(body));
		} catch (JSONException e) {
			if (Logger.isEnabled()) {
				Logger.debug(e.toString());
			}
			return null;
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so start must be called on a thread that
	 * has one, such as the main thread.
	 */
	public void start() {
		startWithHandler(new Handler());
	}

	public void startWithHandler(Handler handler) {
		this.synchronous = false;
		this.handler = handler;
		execute();
	}

	/**
	 * Removes the timeout once performRequest returns, whatever the outcome, so a finished or
	 * failed request is not also reported as timed out.
	 */
	private Runnable executeTask = new Runnable() {
		@Override
		public void run() {
			performRequest();
			handler.removeCallbacks(timeoutTask);
		}
	};

	/**
	 * The Failed state is applied only when the runnable actually runs; after a cancel the state
	 * stays as cancel left it.
	 */
	protected void dispatchError(final ErrorInfo error) {
		dispatch(new Runnable() {
			@Override
			public void run() {
				state = ConnectionState.Failed;
				if (resultListener != null)
					resultListener.onFailure(HttpConnection.this, error);
			}
		});
	}

	public String getUrl() {
		return request.url;
	}

	public String getHeader(String key) {
		return responseHeaders.get(key);
	}

	public HttpConnection setReadTimeout(int millis) {
		request.setReadTimeout(millis);
		return this;
	}

	public HttpConnection setParams(Map<String, String> params) {
		request.setParams(params);
		return this;
	}

	public ConnectionState getState() {
		return state;
	}

	/**
	 * Both the finished state and a null error are required, and 3xx codes also count as success.
	 * For example, Finished with code 304 gives true, while code 404 gives false.
	 */
	public boolean isSuccessful() {
		return (state == ConnectionState.Finished & error == null) &
				(responseCode >= 200 && responseCode < 400);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * A missing header makes getHeader return null, and the parse then throws, so 0 is returned.
	 * The lookup is case-sensitive, so the key must match exactly as stored.
	 */
	public long getContentLength() {
		try {
			return Long.parseLong(getHeader("Content-Length"));
		} catch (Exception e) {
			return 0;
		}
	}

	public byte[] getBody() {
		return responseBody;
	}

	/**
	 * The parsed result is cached; a failed parse leaves null, so the next call tries again.
	 */
	public JSONObject getJson() {
		if (responseJson == null && responseBody != null)
			responseJson = parseJson(responseBody);
		return responseJson;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public ErrorInfo getError() {
		return error;
	}

	/**
	 * Does not interrupt a read or connect that is already blocking; the worker notices the flag
	 * only between chunks or at the check after sending.
	 */
	public void cancel() {
		Logger.debugTagged("SharpLog", "cancel has been invoked");
		this.state = ConnectionState.Canceled;
		release();
	}

	/**
	 * Runs on a pool thread in async mode. It returns the error, or null on success, and failures
	 * are also reported through dispatchError.
	 */
	protected ErrorInfo performRequest() {

		// A cancel before the request runs sets the error without dispatching it; dispatch would
		// drop it anyway.
		if (canceled)
			error = new ErrorInfo(-104, "connection is canceled");
		else {
			// validate URL
			try {
				HttpClient.validateUrl(request.url);
			} catch (Exception e) {
				error = new ErrorInfo(-103, "URL is invalid:" + e.getMessage());
				dispatchError(error);
				return error;
			}

			// validate upload file
			if (request.uploadFile != null) {
				try {
					request.uploadStream = new BufferedInputStream(new FileInputStream(request.uploadFile));
				} catch (FileNotFoundException e) {
					// invalid upload file
					error = new ErrorInfo(-102, "upload file not found");
					dispatchError(error);
					return error;
				}
			}

			try {
				// setup client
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
					case HEAD:
						client = HttpClient.head(request.url, request.params, true);
						break;
					case DELETE:
						client = HttpClient.delete(request.url, request.params, true);
						break;
					default:
						break;
					}
				} else {
					client = new HttpClient(request.url, request.method);
				}
				client.setFollowRedirects(request.followRedirects)
						.setConnectTimeout(request.connectTimeout)
						.setReadTimeout(request.readTimeout)
						.setCacheEnabled(request.cacheEnabled);
				client.setBody(request.body);

				// Several values for one key are joined with semicolons, e.g. ["a","b"] becomes
				// "a;b". Any User-Agent entry is left out whatever its case.
				Map<String, ArrayList<String>> headers = request.headers.getHeaders();
				if (headers != null && !headers.isEmpty()) {
					for (Map.Entry<String, ArrayList<String>> entry : headers.entrySet()) {
						List<String> value = entry.getValue();
						if (value != null && value.size() > 0) {
							String key = entry.getKey();
							if (key.equalsIgnoreCase("User-Agent")) {
								// skip User-Agent
								continue;
							}
							StringBuilder sb = new StringBuilder(value.get(0));
							for (int i = 1; i < value.size(); ++i) {
								sb.append(";").append(value.get(i));
							}
							client.addHeader(key, sb.toString());
						}
					}
				}

				// The upload stream is sent only for POST and PUT; multipart data is sent only for
				// POST, and only when there is no upload stream.
				if (request.method == HttpMethod.POST || request.method == HttpMethod.PUT) {
					if (request.uploadStream != null) {
						// send content
						final InputStream inputStream = new BufferedInputStream(request.uploadStream,
								request.uploadBufferSize);
						try {
							client.connect();
							// Once connected, the connect timeout no longer applies, so the
							// watchdog is removed before the possibly long upload.
							handler.removeCallbacks(timeoutTask);
							final ResponseWriter writer = client.getRequestWriter();
							int count = 0;
							long uploaded = 0;
							byte[] buffer = new byte[request.uploadBufferSize];
							// Progress is reported after every write. For example, a 10000-byte
							// file with a 4096-byte buffer reports 4096, 8192 and then 10000.
							while (true) {
								count = inputStream.read(buffer);
								if (count == -1 || canceled) {
									break;
								}
								writer.write(buffer, 0, count);
								uploaded += count;
								final long written = uploaded;
								dispatch(new Runnable() {
									@Override
									public void run() {
										if (progressListener != null) {
											progressListener.onProgress(HttpConnection.this, written);
										}
									}
								});
							}
						} catch (IOException e) {
							error = new ErrorInfo(-105, "Upload File Exception:" + e.getMessage());
							dispatchError(error);
							return error;
						} finally {
							try {
								inputStream.close();
								request.uploadStream.close();
							} catch (IOException e) {
								// do nothing
							}
						}
					} else if (request.method == HttpMethod.POST) {
						if (request.multiParts != null) {
							final int count = request.multiParts.size();
							if (count > 0) {
								try {
									for (MultiPart multiPart : request.multiParts) {
										InputStream in = null;
										if (multiPart.isFile()) {
											// file part: report upload progress
											client.setProgressCallback(new HttpClient.ProgressCallback() {
												@Override
												public void onProgress(final long uploaded, long total) {
													handler.removeCallbacks(timeoutTask);
													dispatch(new Runnable() {
														@Override
														public void run() {
															if (progressListener != null) {
																progressListener.onProgress(HttpConnection.this,
																		uploaded);
															}
														}
													});
												}
											});

											in = multiPart.getInputStream();
										} else {
											// plain text field
											client.addFormField(multiPart.getName(), multiPart.getValue());
											// Text fields are only added as form fields; the
											// stream handling below applies to file parts alone.
											continue;
										}

										// When the part supplies no stream of its own, its file is
										// opened instead, and a missing file fails with -102.
										if (in == null) {
											try {
												in = new BufferedInputStream(new FileInputStream
														(multiPart.getFile()));
											} catch (FileNotFoundException e1) {
												error = new ErrorInfo(-102, "upload file not found");
												dispatchError(error);
												return error;
											}
										}

										client.addFilePart(multiPart.getName(), multiPart.getFileName(),
												multiPart.getContentType(), in);
									}
								} catch (IOException e) {
									error = new ErrorInfo(-105,
											"Upload Multi Parts IO Exception:" + e.getMessage());
									dispatchError(error);
									return error;
								}
							}
						}
					}
				}
				// A cancel seen here returns -104 without a callback, because the listeners were
				// already cleared.
				if (canceled) {
					error = new ErrorInfo(-104, "connection is canceled");
					return error;
				}

				// Blocks until the server responds; after that, the timeout is removed.
				responseCode = client.getResponseCode();
				handler.removeCallbacks(timeoutTask);
				responseMessage = client.getResponseMessage();
				Map<String, List<String>> origin = client.getResponseHeaders();
				// obtaining all expected headers
				responseHeaders = new HashMap<>();
				// Entries with a null key are skipped, and multiple values for a key are joined
				// with commas.
				for (Map.Entry<String, List<String>> entry : origin.entrySet()) {
					String value = TextUtils.join(",", entry.getValue());
					if (entry.getKey() != null)
						responseHeaders.put(entry.getKey(), value);
				}
				// onStart fires once status and headers are available, before any body bytes are
				// read.
				dispatch(new Runnable() {
					@Override
					public void run() {
						if (startListener != null) {
							startListener.onStart(HttpConnection.this);
						}
					}
				});

				// receive response
				boolean append = true;
				// Only 2xx responses go to the file; other responses are kept in memory. A 206
				// appends to the existing file to resume it, while any other 2xx deletes the file
				// and rewrites it.
				if (request.downloadFile != null && responseCode >= 200 && responseCode < 300) {
					// true to open stream for appending to data in the file
					try {
						if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
							request.downloadFile.delete();
							append = false;
						}
						request.downloadStream = new BufferedOutputStream(new FileOutputStream(request
								.downloadFile, append));
					} catch (Exception e) {
						error = new ErrorInfo(-102, "download file can't access");
						dispatchError(error);
						return error;
					}
				}

				final InputStream in = new BufferedInputStream(client.getResponseStream(), request
						.downloadBufferSize);
				byte[] rawBytes = new byte[request.downloadBufferSize];
				final long totalBytes = getContentLength();
				long processedBytes = 0;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				try {
					int count = 0;
					while (true) {
						count = in.read(rawBytes);
						if (count == -1 || canceled)
							break;
						// The chunk is copied because rawBytes is reused on the next read while
						// the listener may run later on the handler thread.
						byte[] chunk = new byte[count];
						System.arraycopy(rawBytes, 0, chunk, 0, count);
						processedBytes += count;
						if (request.downloadStream != null) {
							request.downloadStream.write(chunk);
						} else {
							buffer.write(chunk);
						}
						final byte[] finalChunk = chunk;
						final long finalProcessedBytes = processedBytes;
						dispatch(new Runnable() {
							@Override
							public void run() {
								if (dataListener != null) {
									dataListener.onData(HttpConnection.this, finalChunk, finalProcessedBytes,
											totalBytes);
								}
							}
						});
					}
					// When a download file is used, responseBody stays the empty array.
					if (request.downloadStream == null) {
						responseBody = buffer.toByteArray();
					} else {
						request.downloadStream.close(); // flushes; a failure (e.g. disk full) is reported below
					}

				} catch (IOException e) {
					error = new ErrorInfo(-105, "Get Response Data Bytes, Exception:" + e
							.getMessage());
					dispatchError(error);
					return error;
				} finally {
					try {
						if (request.downloadStream != null) {
							request.downloadStream.close();
						}
						in.close();
						buffer.close();
					} catch (IOException e) {
						// do nothing
					}
				}
				// Finished is set on the handler thread, so right after performRequest returns,
				// getState can still read Running.
				dispatch(new Runnable() {
					@Override
					public void run() {
						state = ConnectionState.Finished;
						if (resultListener != null)
							resultListener.onSuccess(HttpConnection.this);
					}
				});
				return null;
			} catch (Exception e) {
				error = new ErrorInfo(-1, "Exception:" + e.getMessage());
				dispatchError(error);
				return error;
			} finally {
				// Runs on every path out of the try, so the client is always disconnected and the
				// upload stream closed.
				try {
					if (request.uploadStream != null)
						request.uploadStream.close();
					if (client != null)
						client.disconnect();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		// Reached only when the connection was already canceled before the request began.
		return error;
	}
}
