// Stand-in for Firebase Analytics (com.google.firebase.analytics): a plain replacement for a vendor service that can't be had here.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every event it is handed in a public static list.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Events logged, in order. */
    public static final List<LoggedEvent> loggedEvents = Collections.synchronizedList(new ArrayList<LoggedEvent>());

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /** Gives one shared instance, made with the first context handed in. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    /** The context the shared instance was made with. */
    public Context getContext() {
        return context;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }

    /** One logged event: its name and a copy of its parameters (null if none). */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        public LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return "LoggedEvent{" + name + ", " + params + "}";
        }
    }
}
