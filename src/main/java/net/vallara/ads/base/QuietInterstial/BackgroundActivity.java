/*
 * Takes the QuietAd left in pendingAd, clears the field, shows the ad if one was there, and
 * finishes at once without a layout of its own.
 */
package net.vallara.ads.base.QuietInterstial;

import android.app.Activity;
import android.os.Bundle;

import net.vallara.ads.base.QuietAd;

/**
 * Show Interstitial Ads
 */

public class BackgroundActivity extends Activity {

    public static QuietAd pendingAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QuietAd quietAd = pendingAd;
        pendingAd = null;
        if (quietAd != null) {
            quietAd.showAd();
        }
        finish();
    }
}
