package com.tormerio.app.push.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tormerio.app.framework.TestApplication;
import com.tormerio.commons.analytics.publisher.HSInstanceIDListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PushTokenTest {

    @Test
    public void refreshedTokensReachPushTokenManagerAndAppsFlyer() {
        // An FCM token is stored, and sent to AppsFlyer, with the "fcm:" prefix.
        FirebaseInstanceId.setToken("f00d");
        Robolectric.setupService(FcmFirebaseInstanceIdService.class).onTokenRefresh();
        assertEquals("fcm:f00d", PushTokenManager.getInstance().getToken());
        assertEquals("fcm:f00d", AppsFlyerLib.getInstance().lastUninstallToken);

        // no token for another sender id: nothing reaches AppsFlyer
        InstanceID.registerToken("111", "other-sender-token");
        // One service instance refreshes twice, so the second refresh sees the newly registered
        // sender token.
        HSInstanceIDListenerService service = Robolectric.setupService(HSInstanceIDListenerService.class);
        service.onTokenRefresh();
        assertEquals("fcm:f00d", AppsFlyerLib.getInstance().lastUninstallToken);

        // A token under this sender id reaches AppsFlyer as is, with no prefix, and replaces the
        // FCM one.
        InstanceID.registerToken("283719450126", "gcm-token");
        service.onTokenRefresh();
        assertEquals("gcm-token", AppsFlyerLib.getInstance().lastUninstallToken);
    }
}
