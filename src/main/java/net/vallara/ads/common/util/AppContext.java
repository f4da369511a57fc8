/*
 * Holds one process-wide Context. On the first init call with the Application, it also records the
 * launch version and forwards activity start and stop events to SessionManager. Later setContext
 * calls can replace the stored context, which getContext and getApplication then return.
 */
package net.vallara.ads.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import net.vallara.ads.common.session.SessionManager;

public class AppContext {

    private static Context appContext;

    private static boolean initialized = false;

    /**
     * Returns null when the stored context is not an Application: the failed cast throws
     * ClassCastException, and the catch turns it into null.
     */
    public static Application getApplication() {
        try {
            return (Application) appContext;
        } catch (Throwable e) {
            return null;
        }
    }

    public static void init(final Application application) {
        if (initialized) {
            return;
        }
        // The flag is set before any other work, so a repeated init returns at once and never
        // registers a second set of callbacks.
        initialized = true;

        appContext = application;
        AppVersion.recordLaunch(application);
        // Lifecycle callbacks need API 14; on older devices only the context and the launch
        // version are recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                    SessionManager.onActivityStarted(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // The finishing flag tells SessionManager whether the stop comes from the
                    // activity closing rather than going to the background.
                    SessionManager.onActivityStopped(activity, activity.isFinishing());
                }
            });
        }
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static Context getContext() {
        return appContext;
    }

}
