/*
 * Fetches the device's country from an IP locale server and stores it in preferences.
 * fetchCountryCode builds a JSON description of the app (package, version code, platform, SDK
 * level, timestamp), signs its text with HMAC-SHA256 using a configured key, and sends the content
 * and signature as parameters of a synchronous GET on a new worker thread. When the response's
 * meta code is 200, the country_code from data is saved, and getSavedCountryCode reads it back.
 * The callback is posted to the given handler, or to the main looper, whether the fetch succeeded
 * or failed.
 */
package com.tormerio.commons.iplocale;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.config.Config;
import com.tormerio.commons.network.AsyncHttpRequest;
import com.tormerio.commons.network.connection.HttpConnection;
import com.tormerio.commons.utils.HSLog;
import com.tormerio.commons.utils.PreferenceStore;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class IpLocaleManager {

    private static final String TAG = "IpLocaleManager";

    private Context context;

    public IpLocaleManager(Context context){
        this.context = context;
    }

    /**
     * Receives the outcome and this manager, from which the newly saved code can be read.
     */
    public interface Callback {
        public void onResult(boolean success, IpLocaleManager ipLocaleManager);
    }


    /**
     * Hex-encoded HMAC-SHA256 of the content with the given key.
     */
    private String sign(String content, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] bytes = null;
            try {
                // Key and content are both encoded as UTF-8 before the MAC is computed.
                mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
                bytes = mac.doFinal(content.getBytes("UTF-8"));
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            StringBuffer hash = new StringBuffer();
            // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 MAC yields
            // a 64-character string; for example, byte 0x0a appends "0a".
            for (int i = 0; i < bytes.length; i++) {
                String hex = String.format("%02x", bytes[i]);
                hash.append(hex);
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The signature covers exactly the string sent as content, so the server can recompute it from
     * the same text with the shared key.
     */
    private HashMap<String, String> buildSignedParams(JSONObject params) {
        HashMap<String, String> signedParams = new HashMap<>();
        String content = params.toString();
        String signature = sign(content, getLocaleKey());
        signedParams.put("content", content);
        signedParams.put("signature", signature);
        return signedParams;
    }

    private String getServerUrl() {
        String url = Config.getString("libCommons", "IPLocaleManager", "IPLocaleServerURL");
        // Ensures a trailing slash; for example, a configured "x/api" becomes "x/api/".
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    private String getLocaleKey() {
        return Config.getString("libCommons", "IPLocaleManager", "IPLocaleKey");
    }

    public String getSavedCountryCode() {
        return PreferenceStore.getInstance().getString("hs.app.iplocale.PREF_KEY_IPLOCALE", "");
    }

    public void fetchCountryCode(final Callback callback, Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    AsyncHttpRequest httpRequest = new AsyncHttpRequest(getServerUrl(), HttpConnection.HttpMethod.GET);
                    JSONObject postParam = new JSONObject();
                    postParam.put("app", context.getPackageName());
                    // Looking up the app's own package info can throw, which the catch below turns
                    // into a failed result.
                    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    postParam.put("version", versionCode);
                    postParam.put("platform", "android");
                    postParam.put("os_version", Build.VERSION.SDK_INT);
                    postParam.put("timestamp", System.currentTimeMillis());
                    HashMap<String, String> signedParams = buildSignedParams(postParam);
                    httpRequest.setParams(signedParams);
                    // Both timeouts are 30000 ms, and startSync blocks this worker thread until
                    // the request completes or fails.
                    httpRequest.setTimeout(30000);
                    httpRequest.setReadTimeout(30000);
                    httpRequest.startSync();
                    if (httpRequest.isSuccessful()) {
                        String responseContent = httpRequest.getResponseText();
                        JSONObject jsonObject = new JSONObject(responseContent);
                        // A missing meta, data or country_code key throws a JSONException, which
                        // ends in the catch with the result left false.
                        JSONObject meta = jsonObject.getJSONObject("meta");
                        int code = meta.getInt("code");
                        if (code == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String countryCode = data.getString("country_code");
                            PreferenceStore.getInstance().putString("hs.app.iplocale.PREF_KEY_IPLOCALE", countryCode);
                            result = true;
                        } else {
                            HSLog.log(TAG, "failed. code: " + code);
                        }
                    } else {
                        HSLog.log(TAG, httpRequest.getError().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block posts a callback on every path, including exceptions, and
                    // copies result into a final local so the posted runnable can read it.
                    final boolean success = result;
                    (handler == null ? new Handler(Looper.getMainLooper()) : handler).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(success, IpLocaleManager.this);
                        }
                    });
                }
            }
        }).start();
    }
}
