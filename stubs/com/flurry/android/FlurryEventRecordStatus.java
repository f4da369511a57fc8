// Stand-in for the Flurry Analytics SDK (com.flurry.android): a plain replacement for a vendor service that can't be had here.
package com.flurry.android;

/**
 * Outcome of {@link FlurryAgent#logEvent(String, java.util.Map)}.
 */
public enum FlurryEventRecordStatus {
    kFlurryEventFailed,
    kFlurryEventRecorded
}
