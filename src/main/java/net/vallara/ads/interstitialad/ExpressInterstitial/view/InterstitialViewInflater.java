package net.vallara.ads.interstitialad.ExpressInterstitial.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import net.vallara.ads.R;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;

/**
 * This is used to inflate express interstitial views.
 *
 */
public class InterstitialViewInflater {
    public enum EffectType {
        EXPRESS_1(R.layout.acb_express_interstitial_effect_1),

        EXPRESS_2(R.layout.acb_express_interstitial_effect_2),


        ;

        /**
         * Keys are the lowercased constant names, e.g. EXPRESS_2 is stored as "express_2";
         * fromName lowercases its input too, so lookup ignores case.
         */
        private static final HashMap<String, EffectType> effectsByName = new HashMap<>();

        static {
            for (EffectType effectType : EffectType.values()) {
                effectsByName.put(effectType.toString().toLowerCase(), effectType);
            }
        }

        private int layoutResId;

        EffectType(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        /**
         * Return effect with its name.
         *
         * @param name Name of effect type
         * @return Effect type, return EXPRESS_1 by default.
         */
        public static EffectType fromName(String name) {
            // A null name throws NullPointerException here. Any unknown name falls back to
            // EXPRESS_1 rather than returning null.
            EffectType effectType = effectsByName.get(name.toLowerCase());
            return null == effectType ? EXPRESS_1 : effectType;
        }

        public int getLayoutResId() {
            return layoutResId;
        }
    }

    /**
     * Inflate interstitial view with specific effect.
     *
     * @param activity         Activity of this part
     * @param parent           Parent view group.
     * @param effectType       Effect type{@link EffectType}
     * @param expressInterstitialAd Ad data
     * @return Final view
     */
    public static View createInterstitialView(final Activity activity, ViewGroup parent, EffectType effectType, final ExpressInterstitialAd expressInterstitialAd) {
        // Passing false keeps the view detached from parent, so the caller must add it; parent
        // only supplies layout params. The cast requires each effect layout's root to be a
        // ViewGroup.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(activity).inflate(effectType.getLayoutResId(), parent, false);

        View adView = expressInterstitialAd.getAd().createAdView(activity);
        // Every effect layout must contain content_view, or addView throws NullPointerException.
        // close_btn, by contrast, is optional.
        ViewGroup contentView = (ViewGroup) rootView.findViewById(R.id.content_view);
        contentView.addView(adView);

        TextView closeBtn = (TextView) rootView.findViewById(R.id.close_btn);
        if (closeBtn != null) closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing ends the whole hosting activity, not just this view.
                activity.finish();
            }
        });
        return rootView;
    }


}
