// Stand-in for Crashlytics Answers (com.crashlytics.android.answers): a plain replacement for a vendor service that can't be had here.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every custom event it is handed in a public static list.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    /** Custom events logged, in order. */
    public static final List<CustomEvent> loggedCustomEvents = Collections.synchronizedList(new ArrayList<CustomEvent>());

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        loggedCustomEvents.add(event);
    }
}
