// Stand-in for the Flurry Analytics SDK (com.flurry.android): a plain replacement for a vendor service that can't be had here.
package com.flurry.android;

/**
 * Callback told by {@link FlurryAgent#onStartSession(android.content.Context)} that a session started.
 */
public interface FlurryAgentListener {
    void onSessionStarted();
}
