package net.vallara.ads.base;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views that hold an ad shown as an interstitial, and their layouts.
 */
public class ContainerView {

    /**
     * A layout of the container, by placement and ad type.
     */
    public static class Layout {
    }

    /**
     * The primary view of a native ad: its image.
     */
    public static class AdPrimaryView extends FrameLayout {
        private final ImageView imageView;

        public AdPrimaryView(Context context) {
            super(context);
            imageView = new ImageView(context);
            addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        public void setImageViewScaleType(ImageView.ScaleType scaleType) {
            imageView.setScaleType(scaleType);
        }

        void setImageUrl(String url) {
            imageView.setContentDescription(url);
            if (!TextUtils.isEmpty(url)) {
                imageView.setImageURI(Uri.parse(url));
            }
        }
    }

    /**
     * Shows a native ad: its primary view above a root view that holds the ad's text views.
     */
    public static class NativeAdView extends LinearLayout {
        private final AdPrimaryView adPrimaryView;
        private TextView adTitleView;
        private TextView adSubTitleView;
        private TextView adBodyView;
        private View adActionView;
        private ViewGroup adChoiceView;
        private ViewGroup adArrowView;

        public NativeAdView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            adPrimaryView = new AdPrimaryView(context);
            addView(adPrimaryView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        public void bindView(View rootView) {
            addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        public void setAdTitleView(TextView view) {
            adTitleView = view;
        }

        public void setAdSubTitleView(TextView view) {
            adSubTitleView = view;
        }

        public void setAdBodyView(TextView view) {
            adBodyView = view;
        }

        public void setAdActionView(View view) {
            adActionView = view;
        }

        public void setAdChoiceView(ViewGroup view) {
            adChoiceView = view;
        }

        public void setAdArrowView(ViewGroup view) {
            adArrowView = view;
        }

        public TextView getAdBodyView() {
            return adBodyView;
        }

        public AdPrimaryView getAdPrimaryView() {
            return adPrimaryView;
        }

        /**
         * Shows the ad's parts in the views; a click on the action (or, if clickable, anywhere) is the ad's click,
         * and the view's first time on screen is the ad's impression.
         */
        public void bindAd(final AdObject ad, boolean wholeViewClickable) {
            setText(adTitleView, ad.getTitle());
            setText(adSubTitleView, ad.getSubTitle());
            setText(adBodyView, ad.getBody());
            if (adActionView instanceof TextView) {
                ((TextView) adActionView).setText(ad.getCallToAction());
            }
            adPrimaryView.setImageUrl(ad.getImageUrl());
            OnClickListener click = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ad.notifyClicked();
                }
            };
            if (adActionView != null) {
                adActionView.setOnClickListener(click);
            }
            if (wholeViewClickable) {
                setOnClickListener(click);
            }
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    removeOnAttachStateChangeListener(this);
                    ad.notifyImpression();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                }
            });
        }

        private static void setText(TextView view, String text) {
            if (view != null) {
                view.setText(text);
            }
        }
    }
}
