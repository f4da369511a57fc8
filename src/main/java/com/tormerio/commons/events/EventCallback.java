package com.tormerio.commons.events;

import net.vallara.ads.common.util2.EventData;

public interface EventCallback {

    void onEvent(String eventId, EventData eventArgs);
}
