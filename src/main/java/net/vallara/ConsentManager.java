package net.vallara;

import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.ads.common.util.MapValueReader;

/**
 * The user's consent to personalized ads, as the app's config gives it (given unless it says no).
 */
public class ConsentManager {

    private static final ConsentManager instance = new ConsentManager();

    public static ConsentManager getInstance() {
        return instance;
    }

    public boolean isPersonalizedAdsAllowed() {
        // With no gdpr section or no personalizedAds key, personalized ads are allowed.
        return MapValueReader.getBoolean(AdsConfig.getValues("gdpr"), true, "personalizedAds");
    }
}
