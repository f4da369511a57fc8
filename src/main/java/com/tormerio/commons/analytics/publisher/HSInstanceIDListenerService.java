/*
 * Listens for instance ID token refreshes, fetches a fresh token for the configured push sender ID
 * under the "GCM" scope, and hands it to AppsFlyer as the server uninstall token; any failure
 * while fetching or forwarding is only logged.
 */
package com.tormerio.commons.analytics.publisher;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import net.vallara.ads.common.util.Logger;
import net.vallara.common.config.ConfigUtils;

/**
 * Passes refreshed instance ID tokens on to AppsFlyer for uninstall tracking.
 */
public class HSInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // The token is issued for this configured sender, so a different sender ID yields a
        // different token.
        String senderId = ConfigUtils.getString("libFramework", "Push", "SenderID");
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            String token = instanceID.getToken(senderId, "GCM", null);
            // A null token is skipped, so AppsFlyer is not updated with a missing value.
            if (token != null) {
                AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
            }
        } catch (Throwable throwable) {
            Logger.debugTagged("MyInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token." + throwable);
        }
    }
}
