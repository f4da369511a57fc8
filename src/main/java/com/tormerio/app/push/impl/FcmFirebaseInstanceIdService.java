package com.tormerio.app.push.impl;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.vallara.common.utils.FirebaseLogger;

public class FcmFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        if(firebaseInstanceId != null) {
            // The same prefixed token goes to PushTokenManager, the debug log and AppsFlyer, so
            // all three always see an identical value.
            String token = "fcm:" + firebaseInstanceId.getToken();
            PushTokenManager.getInstance().updateToken(token);

            FirebaseLogger.logDebug("Firebase", "refreshedToken:" + token);

            AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
        }
    }
}
