// Stand-in for the Facebook SDK app events (com.facebook.appevents): a plain replacement for a vendor service that can't be had here.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Keeps every event and purchase it is handed in public static lists.
 */
public class AppEventsLogger {

    /** Events logged through any logger, in order. */
    public static final List<LoggedEvent> loggedEvents = Collections.synchronizedList(new ArrayList<LoggedEvent>());
    /** Purchases logged through any logger, in order. */
    public static final List<LoggedPurchase> loggedPurchases = Collections.synchronizedList(new ArrayList<LoggedPurchase>());
    /** Contexts handed to {@link #activateApp(Context)}, in order. */
    public static final List<Context> activatedContexts = Collections.synchronizedList(new ArrayList<Context>());

    private final Context context;

    private AppEventsLogger(Context context) {
        this.context = context;
    }

    public static void activateApp(Context context) {
        activatedContexts.add(context);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    /** The context this logger was made for. */
    public Context getContext() {
        return context;
    }

    public void logEvent(String eventName) {
        record(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        record(eventName, Double.valueOf(valueToSum), null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, Double.valueOf(valueToSum), parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        loggedPurchases.add(new LoggedPurchase(this, purchaseAmount, currency, copy(parameters)));
    }

    private void record(String eventName, Double valueToSum, Bundle parameters) {
        loggedEvents.add(new LoggedEvent(this, eventName, valueToSum, copy(parameters)));
    }

    private static Bundle copy(Bundle parameters) {
        return parameters == null ? null : new Bundle(parameters);
    }

    /** One logged event: name, value to sum (null if none) and a copy of the parameters (null if none). */
    public static final class LoggedEvent {
        public final AppEventsLogger logger;
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        public LoggedEvent(AppEventsLogger logger, String name, Double valueToSum, Bundle parameters) {
            this.logger = logger;
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return "LoggedEvent{" + name + ", " + valueToSum + ", " + parameters + "}";
        }
    }

    /** One logged purchase: amount, currency and a copy of the parameters (null if none). */
    public static final class LoggedPurchase {
        public final AppEventsLogger logger;
        public final BigDecimal amount;
        public final Currency currency;
        public final Bundle parameters;

        public LoggedPurchase(AppEventsLogger logger, BigDecimal amount, Currency currency, Bundle parameters) {
            this.logger = logger;
            this.amount = amount;
            this.currency = currency;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return "LoggedPurchase{" + amount + " " + currency + ", " + parameters + "}";
        }
    }
}
