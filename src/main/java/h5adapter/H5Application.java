/*
 * Sets up the app before any activity. attachBaseContext enables config settings and installs
 * MultiDex. onCreate initializes the ad core, activates the "RewardedVideo" and "Interstitial"
 * placements, starts Crashlytics through Fabric, starts the custom user id query and forwards core
 * events to Firebase Analytics.
 */
package h5adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.framework.BaseApplication;
import com.tormerio.commons.config.ConfigSettings;

import io.fabric.sdk.android.Fabric;

import net.vallara.AppCore;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.reward.RewardAdManager;

public class H5Application extends BaseApplication {


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ConfigSettings.setEnabled(true);
        MultiDex.install(this);
    }

    @Override
    protected String getConfigFileName()
    {
        return "config-r.ya";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCore.getInstance().initialize(this);

        RewardAdManager.getInstance().activatePlacements("RewardedVideo");
        InterstitialAdManager.getInstance().activatePlacements("Interstitial");

        Fabric fabric = new Fabric.Builder(this).kits(new Crashlytics())
                .debuggable(false).build();
        Fabric.with(fabric);

        // Called only to start the query; the id arrives later through a main-thread post, so the
        // return value is ignored.
        AdManager.getInstance().getCustomUserId();

        AppCore.getInstance().setMode("debug");
        AppCore.getInstance().setEventListener(new AppCore.EventListener() {
            @Override
            public void onEvent(String eventName, Bundle parameters) {
                FirebaseAnalytics.getInstance(H5Application.this).logEvent(eventName, parameters);
            }
        });
    }
}
