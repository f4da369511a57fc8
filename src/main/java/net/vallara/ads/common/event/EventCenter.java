/*
 * Routes listener registrations to one of two registries: the two session actions go to a registry
 * fed by a broadcast receiver, and every other action goes to a general registry. The broadcast
 * receiver is created and registered with the app context on the first session listener, guarded
 * by the app-specific permission. It is unregistered once the session registry holds no listeners.
 * Both methods are synchronized on the class, so setup and teardown of the shared receiver never
 * interleave.
 */
package net.vallara.ads.common.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.vallara.ads.common.util.AppContext;

/**
 * EventCenter dispatches events to registered listeners; session events arrive as broadcasts
 */

public class EventCenter {
    private static final ListenerRegistry generalRegistry = new ListenerRegistry();
    private static final ListenerRegistry sessionRegistry = new ListenerRegistry();

    private static BroadcastReceiver sessionReceiver = null;

    public static synchronized void addListener(String action, EventReceiver receiver) {
        if ("net.acb.diverse.session.SESSION_START".equals(action) ||
                "net.acb.diverse.session.SESSION_END".equals(action)) {
            // Only one broadcast receiver is created; later session listeners just join the
            // session registry.
            if (sessionReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("net.acb.diverse.session.SESSION_START");
                filter.addAction("net.acb.diverse.session.SESSION_END");
                sessionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Session broadcasts pass no payload on to listeners; only the action
                        // string is dispatched, with null data.
                        sessionRegistry.dispatch(intent.getAction(), null);
                    }
                };
                // Requiring the permission means only senders holding it can deliver these
                // broadcasts.
                AppContext.getContext().registerReceiver(sessionReceiver, filter, PermissionNames.getPermissionName(AppContext.getContext()), null);
            }
            sessionRegistry.addListener(action, receiver);
        } else {
            generalRegistry.addListener(action, receiver);
        }
    }

    public static synchronized void removeListener(EventReceiver receiver) {
        // The receiver is removed from both registries because the caller does not say which
        // action it was added for.
        generalRegistry.removeListener(receiver);
        sessionRegistry.removeListener(receiver);
        if (sessionReceiver != null && sessionRegistry.isEmpty()) {
            try {
                AppContext.getContext().unregisterReceiver(sessionReceiver);
                // Cleared only after a successful unregister; if unregister throws, the field
                // keeps its value.
                sessionReceiver = null;
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
    }
}
