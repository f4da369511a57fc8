/*
 * Static entry points for the JavaScript side. Ad calls and device queries are forwarded to the
 * AdManager singleton, and several helpers reach the activity through AdManager.getContext. The
 * logEvent variants turn their parameters into a string map and send the same event to both
 * Analytics and an Answers custom event. logGAEvent does the same with fixed action and label
 * keys, and logFBEvent reaches Analytics only.
 */
package h5adapter;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.tormerio.app.analytics.Analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CCNativeAPIProxy {
    private static final String SCREEN_GAME = "H5GameScene";
    private static final String TAG = CCNativeAPIProxy.class.getSimpleName();

    public static void showInterstitialAd(String screenName) {
        AdManager.getInstance().showInterstitialAd(screenName);
    }

    public static void loadInterstitialAd(String screenName) {
        AdManager.getInstance().loadInterstitialAd(screenName);
    }

    public static void showRewardVideoAd(String screenName) {
        AdManager.getInstance().showRewardVideoAd(screenName);
    }

    public static void loadRewardVideoAd(String screenName) {
        AdManager.getInstance().loadRewardVideoAd(screenName);
    }

    public static boolean isRewardVideoReady() {
        return AdManager.getInstance().isRewardVideoReady();
    }

    public static boolean isInterstitialReady() {
        return AdManager.getInstance().isInterstitialReady();
    }

    public static void onFinish() {
        AdManager.getInstance().finishActivity();
    }

    public static void gotoMarket() {
        Context context = AdManager.getInstance().getContext();
        if (context != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Mobile gives "wwan" and Wi-Fi gives "wifi". Every other case returns "no_network": no
     * activity, no connectivity service, no active network, or any other type.
     */
    public static String networkStatus() {
        Context context = AdManager.getInstance().getContext();
        ConnectivityManager connectivityManager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return "no_network";
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "no_network";
        }

        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return "wwan";

            case ConnectivityManager.TYPE_WIFI:
                return "wifi";

            default:
                return "no_network";
        }
    }

	/**
	 * SDK_INT as a decimal string, such as "28".
	 */
	public static String getSystemApiLevel() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}


    /**
     * The map is iterated directly, so it must not be null; each entry becomes one custom
     * attribute.
     */
    public static void logEvent(String eventName, Map<String, String> parameters) {
        Analytics.logEvent(eventName, parameters);

        CustomEvent event = new CustomEvent(eventName);
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            event.putCustomAttribute(entry.getKey(), entry.getValue());
        }
        Answers.getInstance().logCustom(event);
    }

    /**
     * Arguments are paired as key, value, and an odd trailing key is dropped: ("a","1","b") logs
     * {a=1}. A null array logs the event with no parameters.
     */
    public static void logEvent(String eventName, String... params) {
        Map<String, String> paramMap = new HashMap<>();
        if(params != null) {
            int count = params.length;
            if(count % 2 != 0) {
                count--;
            }
            for(int i = 0 ; i < count; i += 2) {
                paramMap.put(params[i], params[i+1]);
            }
        }

        logEvent(eventName, paramMap);
    }

    /**
     * Each top-level JSON value is stringified, so nested objects become their JSON text.
     * Malformed JSON is logged and the event is still sent with no parameters, as it is for null
     * or empty params.
     */
    public static void logEventWithJSON(String eventName, String params) {
        Map<String, String> paramsMap = new HashMap<>();
        if (params != null && params.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = jsonObject.get(key);
                    if(value != null) {
                        paramsMap.put(key, value.toString());
                    }
                }
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }

        Analytics.logEvent(eventName, paramsMap);

        CustomEvent event = new CustomEvent(eventName);
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            event.putCustomAttribute(entry.getKey(), entry.getValue());
        }
        Answers.getInstance().logCustom(event);
    }


    public static String getCustomUserId() {
        return AdManager.getInstance().getCustomUserId();
    }

    public static String onJSInited() {
        return AdManager.getInstance().onJsInited();
    }

    public static String getDeviceId() {
        return AdManager.getInstance().getDeviceId();
    }

    public static void reportJSError(String errorName) {
        AdManager.getInstance().reportError(errorName);
    }

    public static void logFBEvent(String eventName){
        Analytics.logEventNow(eventName);
    }
    /**
     * The category becomes the event name, with action and label as attributes:
     * ("level","win","3") logs event "level" with action=win and label=3.
     */
    public static void logGAEvent(String category,String action,String label)
    {
        Logger.infoTagged(TAG, "category = " + category + ", action = " + action + ", label = " + label);
        Analytics.logEvent(category, "action", action, "label", label);

        CustomEvent gaEvent = new CustomEvent(category);
        gaEvent.putCustomAttribute("action", action);
        gaEvent.putCustomAttribute("label", label);
        Answers.getInstance().logCustom(gaEvent);
    }
}
