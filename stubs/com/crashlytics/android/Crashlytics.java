// Stand-in for the Crashlytics SDK (com.crashlytics.android): a plain replacement for a vendor service that can't be had here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The Crashlytics kit handed to Fabric; holds nothing itself.
 */
public class Crashlytics extends Kit {
}
