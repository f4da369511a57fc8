/*
 * Forwards app session start and end broadcasts to a session content provider inside the same app,
 * choosing the provider method from the intent action. The provider authority is the app's package
 * name followed by a fixed suffix, and each call goes through ProviderCaller with retry.
 */
package net.vallara.common.HSFrameworkAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.vallara.ads.common.util.ProviderCaller;

public class HSFrameworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri providerUri = Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.SessionProvider");
        // A switch on a String needs a non-null action; any action other than the two below
        // matches no case and does nothing.
        switch (intent.getAction()) {
            case "hs.app.session.SESSION_START":
                ProviderCaller.callWithRetry(context, providerUri, "METHOD_MANUAL_SESSION_START", null, null);
                break;
            case "hs.app.session.SESSION_END":
                ProviderCaller.callWithRetry(context, providerUri, "METHOD_MANUAL_SESSION_END", null, null);
                break;
        }
    }
}
