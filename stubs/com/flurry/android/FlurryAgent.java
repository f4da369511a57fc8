// Stand-in for the Flurry Analytics SDK (com.flurry.android): a plain replacement for a vendor service that can't be had here.
package com.flurry.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the settings it is handed and the events it records in public static state.
 * An event is recorded only while the device has a connected network, checked through the
 * application context handed to {@link #init(Context, String)}; otherwise (or before init)
 * logging fails.
 */
public final class FlurryAgent {

    /** Events recorded by {@link #logEvent(String, Map)}, in order. */
    public static final List<LoggedEvent> loggedEvents = Collections.synchronizedList(new ArrayList<LoggedEvent>());

    public static volatile Context applicationContext;
    public static volatile String apiKey;
    public static volatile boolean captureUncaughtExceptions;
    public static volatile boolean logEnabled;
    public static volatile boolean logEvents;
    public static volatile FlurryAgentListener listener;

    /** True between {@link #onStartSession(Context)} and {@link #onEndSession(Context)}. */
    public static volatile boolean sessionStarted;
    /** Number of calls to {@link #onStartSession(Context)}. */
    public static volatile int sessionStartCount;
    /** Context last handed to {@link #onStartSession(Context)} or {@link #onEndSession(Context)}. */
    public static volatile Context sessionContext;

    private FlurryAgent() {
    }

    public static void init(Context context, String key) {
        Context app = null;
        if (context != null) {
            app = context.getApplicationContext();
            if (app == null) {
                app = context;
            }
        }
        applicationContext = app;
        apiKey = key;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setFlurryAgentListener(FlurryAgentListener agentListener) {
        listener = agentListener;
    }

    public static void onStartSession(Context context) {
        sessionContext = context;
        sessionStarted = true;
        sessionStartCount++;
        FlurryAgentListener current = listener;
        if (current != null) {
            current.onSessionStarted();
        }
    }

    public static void onEndSession(Context context) {
        sessionContext = context;
        sessionStarted = false;
    }

    public static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> params) {
        if (!isNetworkConnected()) {
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        Map<String, String> copy = params == null ? null : new HashMap<String, String>(params);
        loggedEvents.add(new LoggedEvent(eventName, copy));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    private static boolean isNetworkConnected() {
        Context context = applicationContext;
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // no permission to read the network state: treat as no network
            return false;
        }
    }

    /** One recorded event: its name and a copy of its parameters (null if none were given). */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, String> params;

        public LoggedEvent(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return "LoggedEvent{" + name + ", " + params + "}";
        }
    }
}
