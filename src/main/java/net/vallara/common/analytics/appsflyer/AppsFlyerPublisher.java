/*
 * Receives install-conversion attribution from the AppsFlyer SDK, stores it, derives reporting
 * values from it and rebuilds it for readers. startTracking configures the SDK with keys from
 * ConfigManager and registers an uninstall token on a background thread; init then registers one
 * conversion listener on the process-wide instance. When conversion data arrives,
 * recordInstallConversion runs once per install, guarded by a preference flag. It saves the raw
 * map as JSON, reports click-to-install and click-to-download time buckets, resolves a sale point
 * from the ad set name and logs a summary event. loadConversionData later reads the stored JSON
 * and the sale point back from preferences into a ConversionData.
 */
package net.vallara.common.analytics.appsflyer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.common.preference.PreferenceHelper;
import net.vallara.common.preference.Preferences;
import net.vallara.common.utils.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AppsFlyerPublisher {

    // Bucket format: unit_start-end or unit_start-uplimit-end, unit being s, m or d
    private static final String[] CLICK_TO_INSTALL_BUCKETS = new String[]{"s_0-10", "s_10-20", "s_20-30", "s_30-uplimit-60", "m_1-5", "m_5-10", "m_10-60", "m_60-uplimit-1440", "d_1-2", "d_2-uplimit-1000"};

    /**
     * Same format as the install buckets. The downlimit bucket catches any negative span, as when
     * the package's first install time is earlier than the click. The last bucket's end is
     * Integer.MAX_VALUE seconds.
     */
    private static final String[] CLICK_TO_DOWNLOAD_BUCKETS = new String[]{"s_downlimit-0", "s_0-5", "s_5-10", "s_10-15", "s_15-30", "s_30-60", "s_60-uplimit-2147483647"};

    /**
     * Application context captured by getInstance; used to open the conversion preference store.
     */
    private Context context;

    private static AppsFlyerPublisher instance;

    /**
     * Keeps registerConversionListener from attaching a second listener when init runs more than
     * once.
     */
    private boolean listenerRegistered = false;

    /**
     * Returns the first bucket whose range contains time, with start inclusive and end exclusive,
     * after converting the bounds to seconds by unit (m times 60, d times 86400). The returned
     * label keeps only the first two bound tokens. Example: 45 s in the install buckets matches
     * s_30-uplimit-60 and returns "s_30-uplimit"; 180 s passes every s bucket and matches m_1-5
     * (60 to 300), giving "m_1-5". A time past every bucket yields an empty string.
     */
    private String getTimeBucket(long time, String[] buckets) {
        for (String bucket : buckets) {
            String[] unitAndRange = bucket.split("_");
            String[] bounds = unitAndRange[1].split("-");
            // A downlimit bucket matches only negative times and is skipped otherwise, because its
            // first bound is not a number.
            if (bounds[0].equals("downlimit")) {
                if (time < 0) {
                    return bucket;
                } else {
                    continue;
                }
            }
            long start = Long.valueOf(bounds[0]);
            // Three-part bounds carry a marker in the middle, so the numeric end is the third
            // token.
            long end = Long.valueOf(bounds.length == 2 ? bounds[1] : bounds[2]);
            if ("s".equals(unitAndRange[0]) && time >= start && time < end) {
                return unitAndRange[0] + "_" + bounds[0] + "-" + bounds[1];
            } else if ("m".equals(unitAndRange[0]) && time >= (start * 60) && time < (end * 60)) {
                return unitAndRange[0] + "_" + bounds[0] + "-" + bounds[1];
            } else if ("d".equals(unitAndRange[0]) && time >= (start * 60 * 60 * 24) && time < (end * 60 * 60 * 24)) {
                return unitAndRange[0] + "_" + bounds[0] + "-" + bounds[1];
            }
        }
        return "";
    }

    /**
     * Takes the run of digits and dots right after the first "prd" in the ad set name and accepts
     * it only if the whole run is a dotted version or a plain number; every other case gives "0".
     * Example: "x_prd1.2.3_y" yields "1.2.3", while "x_prd1._y" collects "1.", which the pattern
     * matches only as "1", so the result is "0".
     */
    private String getProductVersion(String adset) {
        String salePoint = "0";
        int prdIndex = adset.indexOf("prd");
        if (prdIndex != -1) {
            String prdString = adset.substring(prdIndex + 3);
            if (!TextUtils.isEmpty(prdString)) {
                StringBuilder builder = new StringBuilder();
                for (char c : prdString.toCharArray()) {
                    if ((c >= '0' && c <= '9') || c == '.') {
                        builder.append(c);
                    } else {
                        break;
                    }
                }
                Pattern pattern = Pattern.compile("((\\d+\\.)+\\d+)|\\d+");
                Matcher matcher = pattern.matcher(builder.toString());
                // find plus the equality check works as a whole-string match, rejecting runs with
                // leading, trailing or doubled dots.
                if (matcher.find() && builder.toString().equals(matcher.group(0))) {
                    salePoint = builder.toString();
                } else {
                    salePoint = "0";
                }
            }
        }
        return salePoint;
    }

    /**
     * Creates the single instance lazily under the class lock. The context passed on later calls
     * is ignored, and only the application context is kept.
     */
    public static synchronized AppsFlyerPublisher getInstance(Context context) {
        if (instance == null) {
            instance = new AppsFlyerPublisher();
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public static void startTracking() {
        if (!isSdkAvailable()) {
            return;
        }
        // An empty key stops tracking entirely; the sender ID is optional and only enables
        // uninstall tracking.
        final String key = net.vallara.common.config.ConfigManager.getString("libCommons", "Analytics", "FlyerKey");
        if (!TextUtils.isEmpty(key)) {
            final String senderId = net.vallara.common.config.ConfigManager.getString("libFramework", "Push", "SenderID");
            if (!TextUtils.isEmpty(senderId)) {
                AppsFlyerLib.getInstance().enableUninstallTracking(senderId);
            }
            AppsFlyerLib.getInstance().startTracking(net.vallara.common.utils.ContextUtils.getApplication(), key);
            net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "Start Tracking");
            // Token retrieval runs on its own thread; any failure there is only logged, and
            // tracking stays started.
            new Thread() {
                @Override
                public void run() {
                    try {
                        InstanceID instanceID = InstanceID.getInstance(net.vallara.common.utils.ContextUtils.getApplication());
                        String token = instanceID.getToken(senderId, "GCM", null);
                        net.vallara.common.utils.LogUtils.i("AppsFlyerPublisher", "GCM Token obtained");
                        AppsFlyerLib.getInstance().updateServerUninstallToken(net.vallara.common.utils.ContextUtils.getApplication(), token);
                    } catch (Exception e) {
                        net.vallara.common.utils.LogUtils.i("AppsFlyerPublisher", "Failed to complete token refresh" + e);
                    }
                }
            }.start();
        } else {
            net.vallara.common.utils.LogUtils.e("AppsFlyerPublisher", "Can not start Tracking: Flyer key Empty.");
        }
    }

    /**
     * Runs the once-per-install work. Each of the three stages has its own try, so a failure is
     * logged under a stage label and the later stages still run. The recorded flag is written at
     * the end whatever happened, so later callbacks with new data are ignored.
     */
    private void recordInstallConversion(Map<String, String> data) {
        if (!PreferenceHelper.getPreferences(context, "Appsflyer_SharedPreference").getBoolean("libappframework_key_appsflyer_recorded", false)) {
            try {
                recordMessage(data);
            } catch (Exception e) {
                net.vallara.common.analytics.Analytics.logEvent("Appsflyer_onInstallConversionFailure", "recordFlyerMessage", Log.getStackTraceString(e));
            }

            try {
                reportClickEvents(data);
                // Resolving the sale point here, before the summary block, lets the check further
                // down see the freshly stored value.
                resolveSalePoint(data);
            } catch (Exception e) {
                net.vallara.common.analytics.Analytics.logEvent("Appsflyer_onInstallConversionFailure", "logAppsFlyerEvent", Log.getStackTraceString(e));
            }
            try {
                Map<String, String> eventMap = new HashMap<>();
                // The af_-prefixed key wins and the plain key is the fallback, the same order
                // loadConversionData uses for these fields.
                String adsetId = data.get("af_adset_id");
                if (TextUtils.isEmpty(adsetId)) {
                    adsetId = data.get("adset_id");
                }
                if (!TextUtils.isEmpty(adsetId)) {
                    eventMap.put("adset_id", adsetId);
                }
                String adset = data.get("af_adset");

                if (TextUtils.isEmpty(adset)) {
                    adset = data.get("adset");
                }
                if (!TextUtils.isEmpty(adset)) {
                    eventMap.put("adset", adset);
                }
                try {
                    if (data != null) {
                        // Flattens the whole map into one string such as "{a:1,b:2}"; an empty map
                        // gives "no value".
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            sb.append(entry.getKey() + ":" + entry.getValue() + ",");
                        }
                        String result;
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                            result = "{" + sb + "}";
                        } else {
                            result = "no value";
                        }
                        eventMap.put("result", result);
                    }
                } catch (Exception e) {
                }

                // Each of the three unknown checks puts the raw ad set name, or "adset_null", into
                // the event, so names that failed to parse show up in analytics.
                if ("unknown".equals(parseAdsetAge(adset))) {
                    net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher","AdSet_Age_Unknown");
                    eventMap.put("adset_age", TextUtils.isEmpty(adset) ? "adset_null" : adset);
                }

                if (AppsFlyerHelper.ConversionData.Gender.UNKNOWN == parseGender(adset)) {
                    net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher","AdSet_Gender_Unknown");
                    eventMap.put("adset_gendor", TextUtils.isEmpty(adset) ? "adset_null" : adset);
                }

                // Both "0" and empty count as unknown, since resolveSalePoint stores "0" when no
                // version is found.
                if ("0".equals(getSalePoint()) || TextUtils.isEmpty(getSalePoint())) {
                    net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher","AdSet_SalePoint_Unknown");
                    eventMap.put("adset_sale_point", TextUtils.isEmpty(adset) ? "adset_null" : adset);
                }
                net.vallara.common.analytics.Analytics.logEvent("APPSFLYER_CALLBACK_RESULT", eventMap);
            } catch (Exception exp) {
                net.vallara.common.analytics.Analytics.logEvent("Appsflyer_onInstallConversionFailure", "logflurry", Log.getStackTraceString(exp));
            }
            PreferenceHelper.getPreferences(context, "Appsflyer_SharedPreference").putBoolean("libappframework_key_appsflyer_recorded", true);
        } else {
            return;
        }
    }

    /**
     * Reads an age range from an ad set name. A bracket group with exactly three dash-separated
     * parts yields its first two, so "US [18-24-F]" becomes "18-24". Otherwise the first one- or
     * two-digit number set between dashes or plus signs is returned with its leading sign dropped,
     * so "US-25+-F" gives "25+". Anything else, including null or empty, is "unknown".
     */
    private static String parseAdsetAge(String name) {
        if (TextUtils.isEmpty(name)) {
            return "unknown";
        }
        // Removing spaces and padding with dashes lets tokens at the very start or end of the name
        // match the delimiter patterns.
        name = "-" + name.replaceAll(" ", "") + "-";
        if (name.contains("[") && name.contains("]")) {
            String bracketed = name.substring(name.indexOf("[") + 1, name.indexOf("]"));
            String vars[] = bracketed.split("-");
            if (vars.length == 3) {
                StringBuilder builder = new StringBuilder();
                builder.append(vars[0])
                        .append("-").append(vars[1]);
                return builder.toString();
            }
        }
        Pattern patternA = Pattern.compile("(-|\\+)[0-9]{1,2}(-|\\+)");
        Matcher matcherA = patternA.matcher(name);
        if (matcherA.find()) {
            String output = matcherA.group(0);
            return (output.startsWith("-") || output.startsWith("+")) ? output.substring(1) : output;
        }
        return "unknown";
    }

    /**
     * Does nothing when the SDK classes are absent; otherwise registers the listener on the shared
     * instance.
     */
    public static void init(Context context) {
        if (!isSdkAvailable()) {
            return;
        }
        getInstance(context).registerConversionListener();
    }

    /**
     * Resolves only while no sale point is stored, so the first resolved value, including "0",
     * sticks. The af_adset value falls back to adset when it is empty or the literal string
     * "null". An empty result leaves the preference untouched.
     */
    private void resolveSalePoint(Map<String, String> data) {
        if (data == null || data.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(getSalePoint())) {
            String adset = data.get("af_adset");
            if (TextUtils.isEmpty(adset) || "null".equalsIgnoreCase(adset)) {
                adset = data.get("adset");
            }
            if (!TextUtils.isEmpty(adset)) {
                String adsetValue = getProductVersion(adset);
                Map<String, String> map = new HashMap<String, String>();
                map.put("AdSet", adset);
                map.put("SalePoint", adsetValue);
                net.vallara.common.analytics.Analytics.logEvent("ResolvedSalePoint", map);
                PreferenceHelper.getDefault().putString("libappframework_key_adset_salepoint", adsetValue);

            }

        }
    }

    // The AppsFlyer SDK may be missing from the runtime classpath
    private static boolean isSdkAvailable() {
        try {
            // Touching the class literal forces class resolution, which throws
            // NoClassDefFoundError when the library is not packaged.
            AppsFlyerLib.class.getName();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Checks in order: the third part of a three-part bracket group (F or M, any case), then the
     * Chinese characters for male and female, then standalone tokens between dashes or plus signs.
     * Among the tokens, M or male means MALE, and W, F or female means FEMALE. Example: "US-W-25"
     * is padded to "-US-W-25-", and its "-W-" token gives FEMALE.
     */
    private static AppsFlyerHelper.ConversionData.Gender parseGender(String name) {
        if (TextUtils.isEmpty(name)) {
            return AppsFlyerHelper.ConversionData.Gender.UNKNOWN;
        }
        name = "-" + name.replaceAll(" ", "") + "-";
        if (name.contains("[") && name.contains("]")) {
            String bracketed = name.substring(name.indexOf("[") + 1, name.indexOf("]"));
            String vars[] = bracketed.split("-");
            if (vars.length == 3) {
                if ("F".equals(vars[2].toUpperCase())) {
                    return AppsFlyerHelper.ConversionData.Gender.FEMALE;
                } else if ("M".equals(vars[2].toUpperCase())) {
                    return AppsFlyerHelper.ConversionData.Gender.MALE;
                }
            }
        }
        // Stripping keeps only letters, digits, CJK characters and parentheses. The male character
        // is checked before the female one, so a name containing both gives MALE.
        String contactString = name.replaceAll("[^(a-zA-Z0-9\\u4e00-\\u9fa5)]", "");
        if (contactString != null) {
            if (contactString.contains("男")) {
                return AppsFlyerHelper.ConversionData.Gender.MALE;
            }
            if (contactString.contains("女")) {
                return AppsFlyerHelper.ConversionData.Gender.FEMALE;
            }
        }
        // The male token pattern is tried first, so a name with both a male and a female token
        // resolves to MALE.
        Pattern patternA = Pattern.compile("(-|\\+)(M|m|male|Male|MALE)(-|\\+)");
        Matcher matcherA = patternA.matcher(name);
        if (matcherA.find()) {
            return AppsFlyerHelper.ConversionData.Gender.MALE;
        }
        Pattern patternB = Pattern.compile("(-|\\+)(W|w|F|f|Female|female|FEMALE)(-|\\+)");
        Matcher matcherB = patternB.matcher(name);
        if (matcherB.find()) {
            return AppsFlyerHelper.ConversionData.Gender.FEMALE;
        }
        return AppsFlyerHelper.ConversionData.Gender.UNKNOWN;
    }

    /**
     * Rebuilds attribution from the JSON stored by recordMessage; if nothing was stored or the
     * JSON fails to parse, a default empty object is returned. For ID fields the af_-prefixed key
     * wins and the plain key is the fallback. Age and gender both come from the same chosen ad set
     * name.
     */
    protected static AppsFlyerHelper.ConversionData loadConversionData(Context context) {
        Preferences conversionPref = PreferenceHelper.getPreferences(context, "Appsflyer_SharedPreference");
        String rawString = conversionPref.getString("libAppFramework_AppsFlyerPublisher", null);
        JSONObject rawJson = null;
        if (rawString != null) {
            try {
                rawJson = new JSONObject(rawString);
            } catch (JSONException e) {
            }
        }
        AppsFlyerHelper.ConversionData conversionData = new AppsFlyerHelper.ConversionData();
        if (rawJson != null) {
            conversionData.setAttributionType(parseAttributionType(rawJson.optString("af_status", "")));
            conversionData.setMediaSource(rawJson.optString("media_source", ""));
            String id = rawJson.optString("af_c_id", "");
            conversionData.setCampaignId(TextUtils.isEmpty(id) ? rawJson.optString("campaign_id", "") : id);
            conversionData.setCampaign(rawJson.optString("campaign", ""));
            conversionData.setAgency(rawJson.optString("agency", ""));
            String adset = rawJson.optString("af_adset", "");
            if (TextUtils.isEmpty(adset)) {
                adset = rawJson.optString("adset", "");
            }
            conversionData.setAdgroup(rawJson.optString("adgroup", ""));
            conversionData.setAdgroupId(rawJson.optString("adgroup_id", ""));
            conversionData.setChannel(rawJson.optString("af_channel", ""));
            conversionData.setPaid(rawJson.optBoolean("is_paid", false));
            conversionData.setFacebook(rawJson.optBoolean("is_fb", false));
            conversionData.setAdsetAge(parseAdsetAge(adset));
            conversionData.setGender(parseGender(adset));

            // The sale point comes from the default preference store, not from the stored JSON,
            // and an unresolved value is reported as "0".
            String salePoint = getSalePoint();
            salePoint = TextUtils.isEmpty(salePoint) ? "0" : salePoint;
            conversionData.setSalePoint(salePoint);
            id = rawJson.optString("af_ad_id", "");
            conversionData.setAdId(TextUtils.isEmpty(id) ? rawJson.optString("ad_id", "") : id);
            conversionData.setAdset(adset);
            id = rawJson.optString("af_adset_id", "");
            conversionData.setAdsetId(TextUtils.isEmpty(id) ? rawJson.optString("adset_id", "") : id);
            conversionData.setRawData(rawJson);
            // Search is true when af_channel is "search" or "uac_search", compared ignoring case.
            conversionData.setSearch("search".equalsIgnoreCase(rawJson.optString("af_channel")) || "uac_search".equalsIgnoreCase(rawJson.optString("af_channel")));
            conversionData.setEmpty(false);
        }
        return conversionData;
    }

    /**
     * Registers at most once per instance; the flag is set before the SDK call.
     */
    private void registerConversionListener() {
        if (listenerRegistered) {
            return;
        }
        listenerRegistered = true;
        // Needs a Looper on the calling thread
        new Handler();
        // Of the callbacks below, only the install-conversion one changes stored state.
        AppsFlyerLib.getInstance().registerConversionListener(net.vallara.common.utils.ContextUtils.getContext(),
                new AppsFlyerConversionListener() {
                    @Override
                    public void onAppOpenAttribution(Map<String, String> map) {
                        net.vallara.common.utils.LogUtils.d("onAppOpenAttribution", map.toString());
                    }

                    @Override
                    public void onAttributionFailure(String errorMsg) {
                        net.vallara.common.utils.LogUtils.d("onAttributionFailure", errorMsg);
                    }

                    @Override
                    public void onInstallConversionDataLoaded(final Map<String, String> results) {

                        net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "onInstallConversionDataLoaded" + results.toString());

                        // Recording happens before the broadcast, so receivers that call
                        // getConversionData find the new data. The broadcast is skipped if the
                        // config refresh throws.
                        recordInstallConversion(results);
                        try {
                            net.vallara.common.config.ConfigUpdater.refresh();
                            AppsFlyerHelper.broadcastResult();
                        } catch (Exception exp) {
                            net.vallara.common.analytics.Analytics.logEvent("Appsflyer_onInstallConversionFailure", "refreshconfig", Log.getStackTraceString(exp));
                        }
                    }

                    @Override
                    public void onInstallConversionFailure(String errorLog) {
                        net.vallara.common.utils.LogUtils.d("onInstallConversionFailure", errorLog);
                        // Failures are logged with a placeholder reason when the SDK gives an
                        // empty one.
                        net.vallara.common.analytics.Analytics.logEvent("Appsflyer_onInstallConversionFailure", "fail_Reason", TextUtils.isEmpty(errorLog) ? "empty_failreason" : errorLog);
                    }
                });
    }

    /**
     * Reports how long install and download took after the ad click, once per install through its
     * own preference flag. The install span uses install_time from the data; the download span
     * uses the package's first install time passed through TimeUtils.adjustTime. Both spans are
     * bucketed and logged as separate events, even when a bucket is empty. A missing or unparsable
     * time returns early without setting the flag.
     */
    private void reportClickEvents(Map<String, String> attrs) {
        if (attrs == null || attrs.size() == 0) {
            return;
        }
        // Times are read in the device's default time zone. parse with a ParsePosition returns
        // null rather than throwing on bad input.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Preferences preference = PreferenceHelper.getPreferences(context, "Appsflyer_SharedPreference");
        boolean hasReport = preference.getBoolean("HasReportAppsflyerClickEvent", false);
        if (hasReport) {
            return;
        }
        String clickTime = attrs.get("click_time");
        String installTime = attrs.get("install_time");
        net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "ClickTime: " + clickTime);
        net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "InstallTime: " + installTime);

        if (TextUtils.isEmpty(clickTime)
                || TextUtils.isEmpty(installTime)) {
            return;
        }
        long firstInstallTime;
        try {
            PackageInfo packageInfo = net.vallara.common.utils.ContextUtils.getContext()
                    .getPackageManager()
                    .getPackageInfo(net.vallara.common.utils.ContextUtils.getContext().getPackageName(), 0);
            firstInstallTime = TimeUtils.adjustTime(packageInfo.firstInstallTime);

            net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "FirstInstallTime: " + sdf.format(firstInstallTime));

        } catch (PackageManager.NameNotFoundException e) {
            net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "FirstInstallTime: No Value");
            e.printStackTrace();
            return;
        }
        Date clickDate = sdf.parse(clickTime, new ParsePosition(0));
        if (clickDate == null) {
            net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "ClickTimeNoResolved: " + clickTime);
        }
        Date installDate = sdf.parse(installTime, new ParsePosition(0));
        if (installDate == null) {
            net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "InstallTimeNoResolved: " + installTime);
        }
        if (clickDate == null || installDate == null) {
            return;
        }

        // Example: a click at 10:00:00 and an install at 10:03:00 on the same day give 180 s,
        // bucketed as "m_1-5".
        long clickToInstallSecond = (installDate.getTime() - clickDate.getTime()) / 1000;
        long clickToDownloadSecond = (firstInstallTime - clickDate.getTime()) / 1000;

        String clickToInstall = getTimeBucket(clickToInstallSecond, CLICK_TO_INSTALL_BUCKETS);
        if (TextUtils.isEmpty(clickToInstall)) {
            net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "ClickToInstallTime - empty: " + clickToInstallSecond);
        } else {
            net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "ClickToInstallTime: " + clickToInstall);
        }
        Map<String, Object> installEvent = new HashMap<String, Object>();
        installEvent.put("clicktoinstall", clickToInstall);
        net.vallara.common.analytics.Analytics.logCustomEvent("lib_1", installEvent);

        String clickToDownload = getTimeBucket(clickToDownloadSecond, CLICK_TO_DOWNLOAD_BUCKETS);
        if (TextUtils.isEmpty(clickToDownload)) {
            net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "ClickToDownloadTime - empty: " + clickToDownloadSecond);
        } else {
            net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "ClickToDownloadTime: " + clickToDownload);
        }
        Map<String, Object> downloadEvent = new HashMap<String, Object>();
        downloadEvent.put("clicktodownloadtime", clickToDownload);
        net.vallara.common.analytics.Analytics.logCustomEvent("lib_1", downloadEvent);

        // Set only after both events have been logged.
        preference.putBoolean("HasReportAppsflyerClickEvent", true);
    }

    /**
     * Empty means no sale point has been resolved yet.
     */
    private static String getSalePoint() {
        return PreferenceHelper.getDefault().getString("libappframework_key_adset_salepoint", "");
    }

    /**
     * Case-insensitive; any other value, including empty, gives UNKNOWN.
     */
    private static AppsFlyerHelper.ConversionData.AttributionType parseAttributionType(String str) {
        if ("non-organic".equalsIgnoreCase(str)) {
            return AppsFlyerHelper.ConversionData.AttributionType.NON_ORGANIC;
        } else if ("organic".equalsIgnoreCase(str)) {
            return AppsFlyerHelper.ConversionData.AttributionType.ORGANIC;
        } else {
            return AppsFlyerHelper.ConversionData.AttributionType.UNKNOWN;
        }
    }

    /**
     * Stores the full callback map as JSON, replacing any earlier record, then logs a subset of
     * its fields. Empty fields are left out, and the event is skipped when none remain.
     */
    private void recordMessage(Map<String, String> message) {
        if (message == null || message.size() == 0) {
            return;
        }
        Preferences conversionPref = PreferenceHelper.getPreferences(context, "Appsflyer_SharedPreference");
        JSONObject json = new JSONObject(message);

        conversionPref.putString("libAppFramework_AppsFlyerPublisher", json.toString());
        net.vallara.common.utils.LogUtils.d("AppsFlyerPublisher", "Record message: " + json.toString());

        Map<String, String> logFlurryMap = new HashMap<String, String>();
        String af_status = message.get("af_status");
        if (!TextUtils.isEmpty(af_status)) {
            logFlurryMap.put("af_status", af_status);
        }
        String media_source = message.get("media_source");
        if (!TextUtils.isEmpty(media_source)) {
            logFlurryMap.put("media_source", media_source);
        }
        // af_c_id is preferred over campaign_id, the same order loadConversionData uses.
        String campaign_id = message.get("af_c_id");
        if (TextUtils.isEmpty(campaign_id)) {
            campaign_id = message.get("campaign_id");
        }
        if (!TextUtils.isEmpty(campaign_id)) {
            logFlurryMap.put("campaign_id", campaign_id);
        }
        String campaign = message.get("campaign");
        if (!TextUtils.isEmpty(campaign)) {
            logFlurryMap.put("campaign", campaign);
        }
        String agency = message.get("agency");
        if (!TextUtils.isEmpty(agency)) {
            logFlurryMap.put("agency", agency);
        }
        String af_siteid = message.get("af_siteid");
        if (!TextUtils.isEmpty(af_siteid)) {
            logFlurryMap.put("af_siteid", af_siteid);
        }
        String af_channel = message.get("af_channel");
        if (!TextUtils.isEmpty(af_channel)) {
            logFlurryMap.put("af_channel", af_channel);
        }

        if (logFlurryMap.size() > 0) {
            net.vallara.common.analytics.Analytics.logEvent("AppsFlyerDeepLinkEvent", logFlurryMap);
        }
    }
}
