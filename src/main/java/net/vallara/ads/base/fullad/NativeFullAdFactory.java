/*
 * Builds the full-screen native ad view. It inflates the layout, registers its title, subtitle,
 * body, action, choice and arrow views with a NativeAdView wrapper, binds the ad, then adjusts the
 * layout to the content. The wrapper, not the inflated layout, is returned for the caller to add.
 */
package net.vallara.ads.base.fullad;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.AdObject;
import net.vallara.ads.base.ContainerView.NativeAdView;

/**
 * Factory for the full-screen native ad view
 */

public class NativeFullAdFactory {

    public static View createView(final Activity activity, ViewGroup parentView, AdObject adObject) {
        // Inflated without attaching, since the caller adds the returned view itself.
        final View rootView = LayoutInflater.from(activity).inflate(R.layout.native_full_ad, parentView, false);
        final NativeAdView nativeAdView = new NativeAdView(activity);

        nativeAdView.bindView(rootView);

        nativeAdView.setAdTitleView((TextView) rootView.findViewById(R.id.ad_title));
        nativeAdView.setAdSubTitleView((TextView) rootView.findViewById(R.id.ad_subtitle));
        nativeAdView.setAdBodyView((TextView) rootView.findViewById(R.id.ad_body));
        nativeAdView.setAdActionView(rootView.findViewById(R.id.ad_action));
        nativeAdView.setAdChoiceView((ViewGroup) rootView.findViewById(R.id.ad_choice));
        nativeAdView.setAdArrowView((ViewGroup) rootView.findViewById(R.id.ad_arrow));

        nativeAdView.bindAd(adObject, true);

        // An empty body is removed from the layout entirely instead of being left as a blank line.
        if (TextUtils.isEmpty(adObject.getBody())) {
            nativeAdView.getAdBodyView().setVisibility(View.GONE);
        }

        final TextView bodyView = (TextView) rootView.findViewById(R.id.ad_body);
        // The line count is known only after the text has been laid out, so the check waits for a
        // posted run. A body under three lines reveals the filler view above the action button.
        bodyView.post(new Runnable() {
            @Override
            public void run() {
                if (bodyView.getLineCount() < 3) {
                    nativeAdView.findViewById(R.id.above_action_fill_view).setVisibility(View.VISIBLE);
                }
            }
        });

        nativeAdView.getAdPrimaryView().setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);

        return nativeAdView;
    }
}
