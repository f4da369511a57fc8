// Stand-in for Crashlytics core (com.crashlytics.android.core): a plain replacement for a vendor service that can't be had here.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every throwable it is handed in a public static list.
 */
public class CrashlyticsCore {

    private static final CrashlyticsCore INSTANCE = new CrashlyticsCore();

    /** Throwables logged, in order. */
    public static final List<Throwable> loggedExceptions = Collections.synchronizedList(new ArrayList<Throwable>());

    private CrashlyticsCore() {
    }

    public static CrashlyticsCore getInstance() {
        return INSTANCE;
    }

    public void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }
}
