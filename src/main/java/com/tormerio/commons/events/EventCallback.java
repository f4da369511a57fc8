package com.tormerio.commons.events;

import com.tormerio.commons.utils.EventArgs;

public interface EventCallback {

    void onEvent(String eventId, EventArgs eventArgs);
}
