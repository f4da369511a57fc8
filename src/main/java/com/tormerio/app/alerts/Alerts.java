package com.tormerio.app.alerts;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.List;

/**
 *
 * Alert entry point
 *
 */
public class Alerts {

    /**
     * Alert presenter, for user to implement presentation logic
     */
    public interface AlertPresenter {
        /**
         * Implemented by the user to present an alert. Button texts and their click listeners
         * arrive as two separate lists, and a boolean result is returned.
         */
        boolean show(Activity activity, String title, String message, String defaultButtonText, List<String> buttonTexts,
                     List<DialogInterface.OnClickListener> clickListeners);
    }

    /**
     * An alert that reports whether it can be shown and shows itself.
     */
    public interface AlertAction {
        /**
         * Readiness is queried through two separate checks, and show() returns nothing, so it
         * cannot report failure to its caller.
         */
        boolean canShow();

        boolean isReady();

        void show();
    }

    /**
     * Provides the alerts for a location.
     */
    public interface AlertProvider {
        List<AlertAction> getAlerts(int location);
    }
}
