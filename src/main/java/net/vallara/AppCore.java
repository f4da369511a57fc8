package net.vallara;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.tormerio.app.framework.AppFramework;

import java.util.List;

import net.vallara.ads.base.analytics.FlurrySampling;
import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.nativead.NativeAdManager;
import net.vallara.ads.reward.RewardAdManager;

/**
 * The ads SDK's core: {@link #initialize} starts it with the app's config. Its own events go to
 * the app's event listener, on a sampled device.
 */
public class AppCore {

    public interface EventListener {
        void onEvent(String eventName, Bundle parameters);
    }

    /**
     * Logs the SDK's events to the app's event listener.
     */
    public static class Analytics {
        public void logEvent(String eventName, Bundle parameters) {
            // The listener is read on each call, so one set after initialize still gets events.
            // Events are dropped while none is set.
            EventListener listener = getInstance().eventListener;
            if (listener != null) {
                listener.onEvent(eventName, parameters);
            }
        }
    }

    /** Set once the SDK is initialised on a device whose events are sampled. */
    public static Analytics analytics;

    private static AppCore instance;

    private Application application;
    private String mode = "release";
    private EventListener eventListener;

    /**
     * Made lazily. The method is synchronized, so concurrent first callers share one instance.
     */
    public static synchronized AppCore getInstance() {
        if (instance == null) {
            instance = new AppCore();
        }
        return instance;
    }

    public synchronized void initialize(Application application) {
        // Only the first call initialises; later calls, even with another application, do nothing.
        if (this.application != null) {
            return;
        }
        this.application = application;
        AppContext.init(application);
        // Takes the framework's config, so AppFramework.init must have run before this.
        AdsConfig.setConfig(AppFramework.getConfig());

        FlurrySampling.initSampling();
        // analytics stays null on a device that is not sampled, so users of it must check for
        // null.
        if (FlurrySampling.isSampled()) {
            analytics = new Analytics();
        }

        // The ad managers start only after the config and sampling are set.
        InterstitialAdManager.getInstance().init(application);
        RewardAdManager.getInstance().init(application);
        NativeAdManager.getInstance().init(application);
    }

    public boolean hasGdprConsent() {
        return ConsentManager.getInstance().isPersonalizedAdsAllowed();
    }

    public boolean isMainProcess() {
        // Before initialize, the process counts as the main one.
        if (application == null) {
            return true;
        }
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The main process's name is the package name. If this process is not in the list,
                // or the list is null, it counts as main.
                if (process.pid == Process.myPid()) {
                    return application.getPackageName().equals(process.processName);
                }
            }
        }
        return true;
    }

    public String getMaxAdContentRating() {
        // The first argument is what is returned when the config has no maxAdContentRating.
        return AdsConfig.getString("unknow", "maxAdContentRating");
    }

    /**
     * How much of the SDK's events are logged: "debug" (all) in debug mode, else "info".
     */
    public String getLogLevel() {
        // Any other mode, null included, logs at "info".
        return "debug".equals(mode) ? "debug" : "info";
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }
}
