package net.vallara.ads.common.event;

import android.os.Handler;

import net.vallara.ads.common.util.EventData;

/**
 * Forwards events to the receiver on the given handler's thread (the main thread if none),
 * as long as the receiver is still registered
 */

class HandlerReceiver implements EventReceiver {

    String action;
    ListenerRegistry registry;
    EventReceiver receiver;
    Handler handler;

    @Override
    public void onEvent(String unused_action, final EventData data) {
        // Without a handler of its own, the event is posted to the main thread.
        Handler h = handler == null ? ListenerRegistry.mainHandler : handler;
        h.post(new Runnable() {
            @Override
            public void run() {
                // This is checked when the post runs, so a receiver removed in the meantime gets
                // nothing; the stored action is passed on, not the dispatched one.
                if (registry.containsListener(action, receiver)) {
                    receiver.onEvent(action, data);
                }
            }
        });
    }

}
