// Stand-in for Play services Instance ID (com.google.android.gms.iid): a plain replacement for a vendor service that can't be had here.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base service told of token refreshes; does nothing by itself.
 */
public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
