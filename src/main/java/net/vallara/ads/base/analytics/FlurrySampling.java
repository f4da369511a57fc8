/*
 * Gives each install a stored random number from 1 to 100. The device counts as sampled when that
 * number is at most flurrySamplingRate from the ads config, default 10, so about that percentage
 * of devices are sampled. Until initSampling runs, isSampled returns false.
 */
package net.vallara.ads.base.analytics;

import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.common.prefs.PrefsManager;

/**
 * Flurry Log Sampling
 */

public class FlurrySampling {

    private static int defaultRate = 10;
    private static int deviceSamplingRate = -1;

    public static void initSampling() {
        deviceSamplingRate = PrefsManager.getInstance().getInt("PREF_KEY_FLURRY_DEVICE_SAMPLING", -1);
        if (deviceSamplingRate <= 0) {
            deviceSamplingRate = (int) (Math.random() * 100) + 1;
            PrefsManager.getInstance().putInt("PREF_KEY_FLURRY_DEVICE_SAMPLING", deviceSamplingRate);
        }
    }

    public static boolean isSampled() {

        if (deviceSamplingRate <= 0) {
            return false;
        } else {
            int samplingRate = AdsConfig.getInt(defaultRate, "flurrySamplingRate");
            return deviceSamplingRate <= samplingRate;
        }
    }
}
