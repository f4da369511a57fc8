// Stand-in for the Facebook SDK app events (com.facebook.appevents): a plain replacement for a vendor service that can't be had here.
package com.facebook.appevents;

/**
 * Event and parameter names used by the app.
 */
public final class AppEventsConstants {

    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
    public static final String EVENT_NAME_SPENT_CREDITS = "fb_mobile_spent_credits";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";

    private AppEventsConstants() {
    }
}
