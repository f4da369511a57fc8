/*
 * Receives an event ID together with its optional data.
 */
package com.tormerio.commons.events;

import net.vallara.ads.common.util.EventData;

public interface EventCallback {

    void onEvent(String eventId, EventData eventArgs);
}
