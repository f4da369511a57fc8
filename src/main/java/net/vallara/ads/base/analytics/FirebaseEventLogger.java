/*
 * Translates internal ad event names and their parameter maps into Firebase Analytics events. For
 * each known event, logAdEvent picks a Firebase event name and a single bundle key. It flattens
 * the parameter map into one string with buildSummary or joinValues and passes it to
 * logFirebaseEvent, which uses the configured log level to decide whether to send it. Parameters
 * are joined with "$&", and placement ids inside them with "@#".
 */
package net.vallara.ads.base.analytics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.vallara.AppCore;
import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.common.util.Logger;

public class FirebaseEventLogger {

    /**
     * Keys come in a fixed order: placement_name, vendor, ids, reason, reason_description,
     * elapsed_time, ui_tag. Each present key after placement_name is preceded by "$&". For
     * example, placement_name=P, vendor=V, id0=a, id1=b gives "P$&V$&a@#b". The separator before
     * the ids depends on whether the id0 key exists, while the ids text depends on which id values
     * are non-empty.
     */
    private static String buildSummary(Map<String, String> params) {
        return (!params.containsKey("placement_name") ? "" : params.get("placement_name"))
                + (!params.containsKey("vendor") ? "" : "$&")
                + (!params.containsKey("vendor") ? "" : params.get("vendor"))
                + (!params.containsKey("id0") ? "" : "$&")
                + (TextUtils.isEmpty(buildIds(params)) ? "" : buildIds(params))
                + (!params.containsKey("reason") ? "" : "$&")
                + (!params.containsKey("reason") ? "" : params.get("reason"))
                + (!params.containsKey("reason_description") ? "" : "$&")
                + (!params.containsKey("reason_description") ? "" : params.get("reason_description"))
                + (!params.containsKey("elapsed_time") ? "" : "$&")
                + (!params.containsKey("elapsed_time") ? "" : params.get("elapsed_time"))
                + (!params.containsKey("ui_tag") ? "" : "$&")
                + (!params.containsKey("ui_tag") ? "" : params.get("ui_tag"));
    }

    /**
     * Appends the values of the given keys in order and skips keys absent from the map. "$&" goes
     * only between appended values, so keys placement_name, vendor, ui_tag with vendor missing
     * give "P$&T".
     */
    private static String joinValues(Map<String, String> params, List<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() != 0) {
                sb.append(!params.containsKey(key) ? "" : "$&");
            }
            sb.append(!params.containsKey(key) ? "" : params.get(key));
        }
        return sb.toString();
    }

    /**
     * Sends nothing when no analytics instance is set. The level comes from the ads config entry
     * under anlytics/anlyticsLevel and falls back to the app's log level. "none" only writes a
     * debug log, "info" sends just events named with the AcbAds_Info_ prefix, "debug" sends
     * everything, and any other value does nothing.
     */
    @SuppressLint("MissingPermission")
    public static void logFirebaseEvent(String eventName, String keyName, String value) {
        // Each event carries exactly one parameter: keyName mapped to the flattened string.
        Bundle params = new Bundle();
        params.putString(keyName, value);
        if (AppCore.analytics != null) {
            String logLevel = AdsConfig.getString("", "anlytics", "anlyticsLevel");
            if (TextUtils.isEmpty(logLevel)) {
                logLevel = AppCore.getInstance().getLogLevel();
            }
            switch (logLevel) {
                case "none": {
                    Logger.debugTagged("AcbFireBaseLogEventManager", "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                    break;
                }
                case "info": {
                    if (eventName.startsWith("AcbAds_Info_")) {
                        Logger.debugTagged("AcbFireBaseLogEventManager", "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                        AppCore.analytics.logEvent(eventName, params);
                    }
                    break;
                }
                case "debug": {
                    Logger.debugTagged("AcbFireBaseLogEventManager", "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                    AppCore.analytics.logEvent(eventName, params);
                    break;
                }

            }
        }

    }

    /**
     * Several internal events share a Firebase event name and differ only in the bundle key. For
     * example, ad_load and ad_load_cancel both go to AcbAdEvent_AppLoadAd, as load and as cancel.
     * Unknown names are dropped without any log.
     */
    public static void logAdEvent(String event, Map<String, String> params) {
        switch (event) {
            case "ad_load": {
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "load", buildSummary(params));
                break;
            }
            case "ad_load_cancel": {
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "cancel", buildSummary(params));
                break;
            }
            case "ad_load_success": {
                logFirebaseEvent("AcbAdEvent_AppLoadAdFinished", "load_success", buildSummary(params));
                break;
            }
            case "ad_load_failed": {
                logFirebaseEvent("AcbAdEvent_AppLoadAdFinished", "failed", buildSummary(params));
                break;
            }
            case "ad_preload": {
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "preload", buildSummary(params));
                break;
            }
            case "ad_fetch": {
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "fetch", buildSummary(params));
                break;
            }
            case "ad_fetch_success": {
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "fetch_success", buildSummary(params));
                break;
            }
            case "ad_fetch_failed": {
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "fetch_failed", buildSummary(params));
                break;
            }
            case "ad_show": {
                logFirebaseEvent("AcbAdEvent_AppShowAd", "show", buildSummary(params));
                break;
            }
            case "ad_show_failed": {
                logFirebaseEvent("AcbAdEvent_AppShowAd", "show_failed", buildSummary(params));
                break;
            }
            case "ad_show_success": {
                logFirebaseEvent("AcbAdEvent_AppShowAd", "show_success", buildSummary(params));
                // A successful show also emits two impression events whose names carry the
                // AcbAds_Info_ prefix, so these are the ones sent at the info level. One is a
                // detail string with the vendor, the other a shorter summary without it.
                logFirebaseEvent("AcbAds_Info_Impression", "detail", joinValues(params, Arrays.asList("placement_name", "vendor", "ui_tag")));
                logFirebaseEvent("AcbAds_Info_Impression", "summary", joinValues(params, Arrays.asList("placement_name", "ui_tag")));
                break;
            }
            case "ad_click": {
                logFirebaseEvent("AcbAdEvent_AppShowAd", "click", buildSummary(params));
                break;
            }
            case "ad_close": {
                logFirebaseEvent("AcbAdEvent_AppShowAd", "close", buildSummary(params));
                break;
            }
            case "ad_reward": {
                logFirebaseEvent("AcbAdEvent_AppShowAd", "reward", buildSummary(params));
                break;
            }
            case "strategy_start": {
                // Strategy start is summarised only by placement name and strategy type, and
                // buildSummary would not include the strategy type.
                logFirebaseEvent("AcbAdEvent_StrategyRequest", "strategy_start", joinValues(params, Arrays.asList("placement_name", "strategy_type")));
                break;
            }
            case "strategy_success": {
                logFirebaseEvent("AcbAdEvent_StrategyRequest", "strategy_success", buildSummary(params));
                break;
            }
            case "strategy_failed": {
                logFirebaseEvent("AcbAdEvent_StrategyRequest", "strategy_failed", buildSummary(params));
                break;
            }
            case "ad_discard": {
                logFirebaseEvent("AcbAdEvent_StrategyRequest", "discard_ad", buildSummary(params));
                break;
            }
            case "adapter_request": {
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "request", buildSummary(params));
                break;
            }
            case "adapter_failed": {
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "failed", buildSummary(params));
                break;
            }
            case "adapter_cancel": {
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "cancel", buildSummary(params));
                break;
            }
            case "adapter_success": {
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "request_success", buildSummary(params));
                break;
            }
            default:
                break;

        }

    }

    /**
     * Joins id0, id1 and id2 with "@#" and skips empty or missing values. Only id1 and id2 get a
     * leading separator, so id1=b and id2=c alone give "@#b@#c".
     */
    private static String buildIds(Map<String, String> params) {
        StringBuffer sb = new StringBuffer();
        sb.append(TextUtils.isEmpty(params.get("id0")) ? "" : params.get("id0"))
                .append(TextUtils.isEmpty(params.get("id1")) ? "" : "@#")
                .append(TextUtils.isEmpty(params.get("id1")) ? "" : params.get("id1"))
                .append(TextUtils.isEmpty(params.get("id2")) ? "" : "@#")
                .append(TextUtils.isEmpty(params.get("id2")) ? "" : params.get("id2"));

        return sb.toString();
    }

}
