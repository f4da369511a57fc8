/*
 * Keeps a process-wide country code, seeded from a saved preference and refreshed from the SIM or
 * network country of the telephony service, with an IP-based lookup through IpLocaleManager as
 * fallback. The constructor starts a background detection thread and registers for session-start
 * events, which retry the IP lookup while no code is known. Detected codes are written back to
 * preferences, and getCountryCode falls back to the default locale's country when no other source
 * has a value. The field is volatile because the background thread, the main-thread callback and
 * callers all read or write it.
 */
package com.tormerio.commons.country;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContextHolder;
import com.tormerio.commons.events.EventCallback;
import com.tormerio.commons.events.EventDispatcher;
import com.tormerio.commons.iplocale.IpLocaleManager;
import com.tormerio.commons.utils.PreferenceStore;

import net.vallara.ads.common.util.EventData;

import java.util.Locale;

public class CountryCodeManager {
    public static CountryCodeManager instance;
    private TelephonyManager telephonyManager;
    private IpLocaleManager ipLocaleManager;
    private volatile String countryCode;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on mainHandler after an IP lookup and ignores failed lookups, empty results and codes
     * equal to the current one.
     */
    private IpLocaleManager.Callback ipLocaleCallback = new IpLocaleManager.Callback() {
        @Override
        public void onResult(boolean success, IpLocaleManager ipLocaleManager) {
            if (!success) {
                return;
            }

            String newCountryCode = ipLocaleManager.getSavedCountryCode();
            if (TextUtils.isEmpty(newCountryCode)) {
                return;
            }
            // The comparison is case-sensitive and happens before upper-casing, so a saved "us"
            // against a current "US" counts as a change and is processed again.
            if (TextUtils.equals(newCountryCode, countryCode)) {
                return;
            }
            countryCode = newCountryCode.toUpperCase();
            // A telephony code, when present, replaces the IP result; for example, SIM "de" wins
            // over IP "FR", and it is kept trimmed but not upper-cased.
            String code = detectCountryCode();
            if (!TextUtils.isEmpty(code)) {
                countryCode = code;
            }
            saveCountryCode(countryCode);
        }
    };

    private EventCallback sessionListener = new EventCallback() {
        @Override
        public void onEvent(String eventID, EventData eventArgs) {
            if ("hs.diverse.session.SESSION_START".equals(eventID)) {
                // The lookup runs only while no code is known, so once any source has produced
                // one, later sessions make no network request.
                if (TextUtils.isEmpty(countryCode)) {
                    ipLocaleManager.fetchCountryCode(ipLocaleCallback, mainHandler);
                }
            }
        }
    };

    private CountryCodeManager() {
        Context context = AppContextHolder.getContext();
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        ipLocaleManager = new IpLocaleManager(context);
        // The saved value is used at once so callers have a code before background detection
        // finishes.
        countryCode = loadSavedCountryCode();
        // Its result replaces the saved value even when empty; an empty result starts the IP
        // lookup, whose callback is posted back to the main thread.
        new Thread() {
            @Override
            public void run() {
                countryCode = detectCountryCode();
                if (TextUtils.isEmpty(countryCode)) {
                    ipLocaleManager.fetchCountryCode(ipLocaleCallback, mainHandler);
                }
            }
        }.start();

        if (!TextUtils.isEmpty(countryCode)) {
            countryCode = countryCode.toUpperCase();
        }
        EventDispatcher.addListener("hs.diverse.session.SESSION_START", sessionListener);
    }

    /**
     * Created lazily under the class lock; the first call reads the application context from
     * AppContextHolder to reach the telephony service.
     */
    public static synchronized CountryCodeManager getInstance() {
        if (instance == null) {
            instance = new CountryCodeManager();
        }
        return instance;
    }

    private void saveCountryCode(String countryCode) {
        if (!TextUtils.isEmpty(countryCode)) {
            PreferenceStore.getInstance().putString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", countryCode);
        }
    }

    private String loadSavedCountryCode() {
        return PreferenceStore.getInstance().getString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", "");
    }

    /**
     * SIM country is preferred over network country; the result is trimmed but not upper-cased,
     * and an empty result is not saved, so the stored preference keeps its previous value.
     */
    public String detectCountryCode() {
        String code = "";
        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                code = telephonyManager.getSimCountryIso().trim();
            } else if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                code = telephonyManager.getNetworkCountryIso().trim();
            }
        }
        saveCountryCode(code);
        return code;
    }


    public String getCountryCode() {
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = detectCountryCode();
        }
        // For example, with no telephony code and a default locale of en_GB, this returns "GB".
        return (TextUtils.isEmpty(countryCode) ? Locale.getDefault().getCountry().trim() : countryCode).toUpperCase();
    }

}
