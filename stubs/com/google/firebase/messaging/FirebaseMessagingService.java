// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a plain replacement for a vendor service that can't be had here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base messaging service; does nothing by itself.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
