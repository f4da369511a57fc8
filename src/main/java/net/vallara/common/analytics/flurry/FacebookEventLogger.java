/*
 * Wraps the Facebook app events logger so callers can log events without checking for the SDK
 * themselves. The constructor decides once whether logging is possible, from the API level and
 * whether the SDK classes load. init must run before any log method has an effect, because every
 * log method returns silently while the logger is null. release drops the logger so that init can
 * run again, and most log methods also echo their arguments through Logger.
 */
package net.vallara.common.analytics.flurry;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

import net.vallara.ads.common.util.Logger;

public class FacebookEventLogger {
    private boolean enabled = false;

    private boolean initialized = false;

    private Context context;

    private AppEventsLogger logger;


    /**
     * Each argument is followed by ", ", so ("a", 2.0) gives "log Facebook Event: [a, 2.0, ]".
     */
    private void logDebug(Object...objects) {
        Logger.debug("=======================================");
        if (Logger.isEnabled()) {
            StringBuffer buffer = new StringBuffer();
            for (Object obj : objects) {
                buffer.append(obj + ", ");
            }
            Logger.debug("log Facebook Event: [" + buffer.toString() + "]");
        }
    }

    public FacebookEventLogger() {
        // Fixed for the object's lifetime; when false, every other method returns at once.
        enabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (isFacebookSdkAvailable());
    }

    private boolean isFacebookSdkAvailable() {
        try {
            // Resolving the class literal throws NoClassDefFoundError when the Facebook SDK is not
            // on the classpath.
            FacebookSdk.class.getName();
        } catch (NoClassDefFoundError error) {
            return false;
        }
        return true;
    }

    /**
     * Releases the logger.
     */
    public void release() {
        if (! enabled) return;
        if (! initialized) return;

        // Only the logger is cleared; enabled and context stay, and resetting initialized lets a
        // later init build a new logger.
        logger = null;

        initialized = false;
    }

    public void init(Context context) {
        if (! enabled) return;
        // A second init without an earlier release is a no-op, so the context from the first call
        // is kept.
        if (initialized) return;
        this.context = context;
        initialized = true;

        // The SDK has to be initialized before the app is activated and before a logger is created
        // from it.
        FacebookSdk.sdkInitialize(this.context);
        AppEventsLogger.activateApp(this.context);
        logger = AppEventsLogger.newLogger(this.context);
    }

    public void logCompleteRegistration(Bundle parameters) {
        if (! enabled) return;

        if (logger == null) return;

        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);

        logDebug(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
    }

    public void logSpentCredits(Bundle parameters, double valueToSum) {
        if (! enabled) return;

        if (logger == null) return;

        logger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, valueToSum, parameters);

        logDebug(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, valueToSum, parameters);
    }

    public void logStandardEvent(String eventName) {
        if (! enabled) return;

        if (logger == null) return;

        logger.logEvent(eventName);

        logDebug(eventName);
    }

    public void logValueEvent(String eventName, double value) {
        if (! enabled) return;

        if (logger == null) return;

        logger.logEvent(eventName, value);

        logDebug(eventName, value);
    }

    public void logValueEventWithParams(String eventName, double valueToSum, Bundle parameters) {
        if (! enabled) return;

        if (logger == null) return;

        logger.logEvent(eventName, valueToSum, parameters);

        logDebug(eventName, valueToSum, parameters);
    }

    public void logEventWithParams(String eventName, Bundle parameters) {
        if (! enabled) return;

        if (logger == null) return;

        logger.logEvent(eventName, parameters);
    }

    public void logPurchase(String category, BigDecimal productPrice) {
        if (! enabled) return;

        if (logger == null) return;

        Bundle bundle = new Bundle();
        // The category is sent as the content id parameter, and the price is always reported in US
        // dollars.
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, category);

        logger.logPurchase(productPrice, Currency.getInstance("USD"), bundle);

        logDebug(productPrice, Currency.getInstance("USD"), bundle);
    }
}
