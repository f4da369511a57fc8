/*
 * Writes to the Android log only when logging is enabled. While the state stays NOT_SET, that
 * depends on whether the app's signing certificate is a debug one. Each level method passes its
 * priority and its tag, or "DefaultTag", to print, which checks isEnabled on every call.
 * checkDebugBuild caches its answer after the first check that completes.
 */
package net.vallara.ads.common.util;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Logger {

    private enum LogState {
        NOT_SET,
        ENABLED,
        DISABLED
    };

    private static LogState state = LogState.NOT_SET;

    private static boolean enabledChecked;

    private static boolean enabled;

    private static void print(int priority, String tag, String msg) {
        // Disabled logging drops the message without formatting or output.
        if (!isEnabled()) {
            return;
        }

        Log.println(priority, tag, msg);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, "DefaultTag", msg);
    }

    public static void verbose(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    /**
     * With NOT_SET the answer comes from the certificate check; ENABLED or DISABLED would decide
     * it directly.
     */
    public static boolean isEnabled() {
        if (state == LogState.NOT_SET) {
            return checkDebugBuild();
        } else {
            return state == LogState.ENABLED;
        }
    }

    public static void info(String msg) {
        print(Log.INFO, "DefaultTag", msg);
    }

    public static void debugTagged(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    /**
     * Check signature to see if this is a build for debugging
     */
    public static boolean checkDebugBuild() {
        // The answer is cached only after a check completes. If the check throws, enabledChecked
        // stays false so the next call retries, and the previous enabled value, initially false,
        // is returned.
        if (enabledChecked) {
            return enabled;
        }

        try {
            // Only the first signer's certificate is examined, and AppContext must already hold a
            // context. A null context throws NullPointerException, which the RuntimeException
            // catch absorbs.
            Signature[] signatures = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);

            // debug builds are signed with the Android Debug certificate
            if (c.getIssuerDN().toString().contains("Android Debug"))
                enabled = true;
            else
                enabled = false;

            enabledChecked = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return enabled;
    }

    public static void error(String msg) {
        print(Log.ERROR, "DefaultTag", msg);
    }

    public static void infoTagged(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void errorTagged(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

}
