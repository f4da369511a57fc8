// Stand-in for the AppsFlyer SDK (com.appsflyer): a plain replacement for a vendor service that can't be had here.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the uninstall-tracking tokens it is handed.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** Every token handed to {@link #updateServerUninstallToken(Context, String)}, in order. */
    public static final List<String> uninstallTokens = Collections.synchronizedList(new ArrayList<String>());
    /** The last token handed in; null when none. */
    public static volatile String lastUninstallToken;
    /** The context that came with the last token. */
    public static volatile Context lastUninstallContext;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void updateServerUninstallToken(Context context, String token) {
        lastUninstallContext = context;
        lastUninstallToken = token;
        uninstallTokens.add(token);
    }
}
