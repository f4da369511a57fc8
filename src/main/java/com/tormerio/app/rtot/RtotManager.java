/*
 * Fetches per-task test contents from the rtot server once per session and keeps them in memory
 * for the static accessors. The singleton's constructor hooks session events: on session start, a
 * sampled share of sessions builds fetch params and sends a GET whose valid entries fill
 * tasksByName, and on session end the map is cleared. getTaskContent reads from that map, and
 * reportEvent sends an event request only for a task already in it, so reports made before a fetch
 * finishes or after the session ends are dropped. Each fetch broadcasts
 * rtot_get_task_content_finished whether it succeeds or fails.
 */
package com.tormerio.app.rtot;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.version.AppVersion;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.country.CountryCodeManager;
import com.tormerio.commons.events.EventCallback;
import com.tormerio.commons.events.EventManager;
import com.tormerio.commons.network.AsyncHttpRequest;
import com.tormerio.commons.network.AsyncHttpRequest.ResultListener;
import com.tormerio.commons.network.JsonRequest;
import com.tormerio.commons.network.http.HttpConnection.HttpMethod;
import com.tormerio.commons.utils.ErrorInfo;
import com.tormerio.commons.utils.EventData;
import com.tormerio.commons.utils.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches test task contents from the rtot server.
 * Use {@link #getTaskContent(String)} to get a task content and {@link #reportEvent(String, String)} to report a task event.
 *
 */
@SuppressWarnings("unused")
public class RtotManager {

    /**
     * Shared prefix: fetchTasks appends "get" and reportEvent appends "event".
     */
    private static final String baseUrl = "https://rtot.vendor.example/rtot/";

    /**
     * Tasks keyed by task name, written from the fetch callback and read by the static methods;
     * ConcurrentHashMap lets these run without extra locking.
     */
    private final Map<String, RtotTask> tasksByName = new ConcurrentHashMap<>();

    /**
     * The fetch in flight, if any; a new fetch cancels and drops it first.
     */
    private JsonRequest request;

    /**
     * Created when the class is initialized, so the session callbacks are registered on the first
     * use of any static member.
     */
    private static final RtotManager instance = new RtotManager();

    private RtotManager() {
        EventManager.addCallback("hs.diverse.session.SESSION_START", new EventCallback() {
            @Override
            public void onEvent(String event, EventData notification) {
                try {
                    // Sampling: a fetch happens only when this random value is below
                    // RequestPercentage. With a percentage of 25, a random value of 10 fetches and
                    // a random value of 40 does not.
                    int random = ConfigManager.getRandomPercentage();
                    int percentage = ConfigManager.getInt(0, "libRtot", "RequestPercentage");
                    // Config reads may throw; the catch below swallows any exception, so session
                    // start goes on without a fetch.
                    List tasks = ConfigManager.getList("libRtot", "Tasks");
                    if (Logger.isEnabled()) {
                        Logger.log("Rtot percentage " + random + " < " + percentage + " ?");
                        Logger.log("Rtot config tasks " + tasks.size());
                    }
                    // A fetch needs both the sample hit and a non-empty Tasks list.
                    if (random < percentage && tasks.size() > 0) {
                        fetchTasks();
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
        EventManager.addCallback("hs.diverse.session.SESSION_END", new EventCallback() {
            @Override
            public void onEvent(String event, EventData notification) {
                // Content lives for one session only. After this, getTaskContent returns empty
                // objects and reportEvent sends nothing.
                clearTasks();
            }
        });
    }

    public static RtotManager getInstance() {
        return instance;
    }

    /**
     * Does nothing; the singleton and its callbacks stay registered.
     */
    public void release() {
    }

    /**
     * Get task content.
     *
     * @return task content or empty object
     */
    public static JSONObject getTaskContent(String taskName) {
        RtotTask task = getInstance().getTask(taskName);
        // Callers never get null: a missing task or missing content yields a new empty JSONObject,
        // while a found task yields the stored object itself.
        JSONObject json = task != null ? task.getContentJson() : null;
        return json == null ? new JSONObject() : json;
    }

    /**
     * Report task event to server.
     *
     * @param taskName task name
     * @param event event name
     */
    public static void reportEvent(String taskName, String event) {

        RtotTask task = getInstance().getTask(taskName);
        // Unknown task names are ignored without a request, and that includes every name before
        // the fetch completes.
        if (task == null)
            return;

        // Event params are the base params plus the stored task's ids and the event. A
        // JSONException is only printed, and the request is still sent with the fields put so far.
        JSONObject params = getInstance().buildBaseParams();
        try {
            params.put("task", task.getTaskName());
            params.put("test_id", task.getTestId());
            params.put("content_id", task.getContentId());
            params.put("action", event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Logger.isEnabled()) {
            Logger.log("rtot", baseUrl + "event?" + params);
        }

        final JsonRequest request = new JsonRequest(baseUrl + "event", HttpMethod.GET, params);
        // The request is built on the calling thread but started on the main looper through a
        // posted Runnable, so reportEvent returns before it starts.
        Handler handler = new Handler(AppFramework.getApplication().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                request.startOnNewHandler();
            }
        });
    }

    ///////////////////////////////////////////////////////
    // Internal
    ///////////////////////////////////////////////////////

    private boolean isResponseSuccessful(AsyncHttpRequest request) {
        // Success needs both a successful HTTP result and a JSON body whose meta.code is 200; a
        // missing body or missing meta counts as failure.
        if (request.isSuccessful()) {
            JSONObject responseJson = request.getJson();
            if (responseJson != null) {
                JSONObject metaJson = responseJson.optJSONObject("meta");
                if (metaJson != null && metaJson.optInt("code") == 200) {
                    return true;
                }
            }
        }
        return false;
    }

    private RtotTask getTask(String name) {
        return tasksByName != null ? tasksByName.get(name) : null;
    }

    private JSONObject buildBaseParams() {

        // Fields common to both fetch and event requests.
        JSONObject params = new JSONObject();
        try {
            params.put("app_id", ConfigManager.getInt(0, "libCommons", "AppID"));
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private JSONObject buildFetchParams() {

        JSONObject params = buildBaseParams();
        try {
            params.put("country", CountryCodeManager.getInstance().getCountryCode());
            params.put("version", AppVersion.getVersionName());

            final JSONArray jsonArray = new JSONArray();
            // Every configured task name goes into the capacity array, and the key is left out
            // when the list is empty.
            final List<String> taskNames = ConfigManager.getList("libRtot", "Tasks");
            for (final String taskName : taskNames) {
                jsonArray.put(taskName);
            }
            if (jsonArray.length() > 0) {
                params.put("capacity", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private void clearTasks() {
        if (Logger.isEnabled()) {
            Logger.log("Clear tasks content");
        }
        tasksByName.clear();
    }

    private void fetchTasks() {

        // An earlier fetch that is still pending is cancelled before a new one starts.
        if (request != null) {
            request.cancel();
            request = null;
        }

        JSONObject params = buildFetchParams();
        if (Logger.isEnabled()) {
            Logger.log("rtot", baseUrl + "get?" + params);
        }

        // The map is emptied before sending, so lookups during the request see no tasks rather
        // than stale ones.
        clearTasks();

        request = new JsonRequest(baseUrl + "get", HttpMethod.GET, params);
        request.setResultListener(new ResultListener() {
            @Override
            public void onSuccess(AsyncHttpRequest request) {
                if (Logger.isEnabled()) {
                    Logger.log("rtot", "get response: " + request.getJson());
                }
                if (isResponseSuccessful(request)) {
                    JSONObject responseJson = request.getJson();
                    JSONArray jsonArray = responseJson.optJSONArray("data");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // An entry needs a task name, a test_id, a content object and a
                            // content_id. optString returns an empty string for a missing key, so
                            // any missing field skips the entry. A repeated task name replaces the
                            // earlier entry.
                            JSONObject taskJson = jsonArray.optJSONObject(i);
                            if (taskJson != null) {
                                String taskName = taskJson.optString("task");
                                String testId = taskJson.optString("test_id");
                                JSONObject contentJson = taskJson.optJSONObject("content");
                                if (!TextUtils.isEmpty(taskName) && !TextUtils.isEmpty(testId) && contentJson != null) {
                                    String contentId = contentJson.optString("content_id");
                                    if (!TextUtils.isEmpty(contentId)) {
                                        RtotTask task = new RtotTask(taskName, testId, contentId, contentJson);
                                        tasksByName.put(taskName, task);
                                    }
                                }
                            }
                        }
                    }
                }
                // Broadcast on every successful HTTP response, even when the body failed
                // validation or held no tasks.
                EventManager.broadcast("rtot_get_task_content_finished");
            }

            @Override
            public void onFailure(AsyncHttpRequest request, ErrorInfo error) {
                // A failure sends the same event, so listeners wait on one event for either
                // outcome.
                EventManager.broadcast("rtot_get_task_content_finished");
                if (Logger.isEnabled()) {
                    Logger.log("rtot", "get failed: " + error);
                }
            }
        });
        request.startOnNewHandler();
    }
}
