package net.vallara.ads.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHandlers;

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

        void setImageUrl(final String url) {
            // The URL is the content description even when it is empty or no image loads.
            imageView.setContentDescription(url);
            if (URLUtil.isNetworkUrl(url)) {
                // a web address is fetched off the main thread; the image is shown once it is read
                ThreadHandlers.getInstance().getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try (InputStream in = new URL(url).openStream()) {
                            // decodeStream gives null for data it cannot decode, and that clears
                            // the image.
                            final Bitmap bitmap = BitmapFactory.decodeStream(in);
                            // Posted back to the view's thread, since the bitmap is read on a
                            // worker.
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        } catch (IOException e) {
                            // On a read failure the previous image stays.
                            Logger.warn("ContainerView", "image not read: " + url + ", " + e);
                        }
                    }
                });
            } else if (!TextUtils.isEmpty(url)) {
                // Other non-empty addresses, such as content: or file:, are set directly; a null
                // or empty URL leaves the image as it was.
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
            // Vertical, so the primary view stays above the root view that bindView adds.
            setOrientation(VERTICAL);
            adPrimaryView = new AdPrimaryView(context);
            addView(adPrimaryView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        public void bindView(View rootView) {
            // Each call appends another root view below the existing ones.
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
            // Text views that were never set are skipped.
            setText(adTitleView, ad.getTitle());
            setText(adSubTitleView, ad.getSubTitle());
            setText(adBodyView, ad.getBody());
            // The call-to-action text goes in only when the action view is a TextView; any action
            // view still gets the click.
            if (adActionView instanceof TextView) {
                ((TextView) adActionView).setText(ad.getCallToAction());
            }
            adPrimaryView.setImageUrl(ad.getImageUrl());
            // One listener serves the action view and the whole view, so both report the same
            // click.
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
            // Already on screen: the impression counts now. Otherwise it counts on the first
            // attach. Each bindAd call can count one impression.
            if (isAttachedToWindow()) {
                ad.notifyImpression();
                return;
            }
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // Removed before notifying, so detaching and re-attaching does not count
                    // again.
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
