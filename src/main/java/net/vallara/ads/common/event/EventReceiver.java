package net.vallara.ads.common.event;

import net.vallara.ads.common.util.EventData;

/**
 * an event listener which receives the events of the actions it is registered for
 */
public interface EventReceiver {
    /**
     * Called with an action the receiver was registered for; data may be null, as it is for
     * session events.
     */
    void onEvent(String action, EventData data);
}
