package com.tormerio.commons.events;

import android.os.Handler;

import net.vallara.ads.common.util2.EventData;

/*
 * Delivers an event to the wrapped listener on the given handler,
 * as long as that listener is still registered for the event.
 */
class EventCenter$1 implements EventCallback {
    Handler handler;
    String event;
    EventCallback listener;
    EventCenter eventCenter;

    @Override
    public void onEvent(final String eventId, final EventData args) {
        (handler == null ? EventCenter.mainHandler : handler).post(new Runnable() {
            @Override
            public void run() {
                if (EventCenter.access$2000(eventCenter, event, listener)) {
                    listener.onEvent(event, args);
                }
            }
        });
    }
}
