package net.vallara.goldeneye.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.TestApplication;

import java.util.concurrent.atomic.AtomicInteger;

import net.vallara.AppCore;
import net.vallara.ads.base.settings.AdsConfig;
import net.vallara.common.config.ConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ConfigTest {

    @Test
    public void appConfigIsReadByKeyPathWithDefaultsAndChangesReachListeners() {
        ConfigStore config = AppFramework.getConfig();
        assertEquals("DRIFT_RACING_FLURRY_KEY", ConfigUtils.getString("libCommons", "Analytics", "FlurryKey"));
        assertTrue(ConfigUtils.getBoolean(false, "libCommons", "Analytics", "EnableFlurryEventStore"));
        // A missing key gives "", not null.
        assertEquals("", ConfigUtils.getString("libCommons", "Analytics", "Missing"));
        // A missing section gives the default.
        assertFalse(ConfigUtils.getBoolean(false, "libCommons", "Missing", "EnableFlurryEventStore"));
        // Read as text and parsed as a long, because 283719450126 is beyond int range.
        assertEquals(283719450126L, Long.parseLong(config.getString("", "libFramework", "Push", "SenderID")));
        // Push holds a map, not a number, so the default 7 is returned.
        assertEquals(7, config.getInt(7, "libFramework", "Push"));
        assertNull(config.getMap("libFramework", "Missing"));

        // the ads SDK reads the app's config; a change reaches its listeners, the same value again does not
        AppCore.getInstance().initialize(RuntimeEnvironment.getApplication());
        AtomicInteger changes = new AtomicInteger();
        AdsConfig.addChangeListener(changes::incrementAndGet);
        config.put("flurrySamplingRate", 100);
        // Putting the same value again notifies no one, so the count stays 1.
        config.put("flurrySamplingRate", 100);
        assertEquals(1, changes.get());
        // The stored 100 is returned, not the default 10.
        assertEquals(100, AdsConfig.getInt(10, "flurrySamplingRate"));
    }
}
