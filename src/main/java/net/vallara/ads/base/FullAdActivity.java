/*
 * Shows one native ad full screen. The ad is handed over through the static pendingAd before the
 * activity starts. onCreate takes it, builds the layout and close button, then renders it with
 * NativeFullAdFactory. onDestroy reports the close to the ad's listener, then stops and releases
 * the ad.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import net.vallara.ads.R;
import net.vallara.ads.base.fullad.NativeFullAdFactory;
import net.vallara.ads.common.util.Logger;

/**
 * Full-screen activity that shows the native ad handed over in pendingAd.
 */

public class FullAdActivity extends Activity {

    /**
     * Static handoff slot that the launcher sets. onCreate clears it, so each ad is taken by a
     * single activity instance.
     */
    public static AdObject pendingAd;

    private AdObject adObject;
    private LinearLayout contentLayout;

    /**
     * Replaces whatever the root layout holds with a newly built ad view that fills it. Does
     * nothing when no ad was handed over.
     */
    protected void renderAd() {

        if (adObject == null) {
            return;
        }
        contentLayout.removeAllViews();

        View adContainerView = NativeFullAdFactory.createView(this, contentLayout, adObject);
        contentLayout.addView(adContainerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debugTagged("FullAdActivity", this + " onCreate");

        adObject = pendingAd;
        pendingAd = null;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_native_full_ads);

        contentLayout = (LinearLayout) findViewById(R.id.root_view);

        View closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without an ad the activity still shows its layout and close button, with no ad content.
        if (adObject == null) {
            return;
        }
        adObject.setAdCallback(new AdObject.AdCallback() {
        });

        renderAd();

    }

    @Override
    protected void onDestroy() {
        Logger.debugTagged("FullAdActivity", this + " onDestory");

        // The listener's onClosed runs first, then stopAd, then release. The field is cleared
        // afterwards so the activity keeps no reference to the released ad.
        if (adObject != null) {
            if (adObject.getListener() != null) {
                adObject.getListener().onClosed(adObject);
            }
            adObject.stopAd();

            adObject.release();
            adObject = null;
        }
        super.onDestroy();
    }

}
