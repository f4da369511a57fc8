package com.tormerio.app.version;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.tormerio.app.framework.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * No class-level application: each test names the app it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

    /** An app that ran before at the given version. */
    static abstract class UpgradedApplication extends TestApplication {
        abstract int lastCode();

        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Stored as a previous run's version, with the code from lastCode and the name
            // "0.9.0". commit writes synchronously, so the values are on disk before the app goes
            // on.
            base.getSharedPreferences("framework_version", Context.MODE_PRIVATE).edit()
                    .putInt("code", lastCode()).putString("name", "0.9.0").commit();
        }
    }

    public static class UpgradedByCode extends UpgradedApplication {
        int lastCode() {
            // Code 0 is below the installed code, which SameVersion shows to be 1.
            return 0;
        }
    }

    public static class UpgradedByName extends UpgradedApplication {
        int lastCode() {
            // -1 stands for an unknown code, so the name "0.9.0" decides.
            return -1;
        }
    }

    public static class SameVersion extends UpgradedApplication {
        int lastCode() {
            // Same code as the installed app, so this is not an upgrade whatever the stored name.
            return 1;
        }
    }

    @Test
    @Config(application = UpgradedByCode.class)
    public void upgradedByVersionCode() {
        assertTrue(AppVersion.isVersionUpgraded());
    }

    @Test
    @Config(application = UpgradedByName.class)
    public void upgradedByVersionNameWhereTheCodeIsUnknown() {
        assertTrue(AppVersion.isVersionUpgraded());
        // Versions compare part by part, so "3.0.0" is above "2.9.0".
        assertTrue(AppVersion.parseVersionNumber("3.0.0") > AppVersion.parseVersionNumber("2.9.0"));
    }

    @Test
    @Config(application = SameVersion.class)
    public void notUpgradedAtTheSameVersionNorAtFirstLaunch() {
        assertFalse(AppVersion.isVersionUpgraded());
    }

    @Test
    @Config(application = TestApplication.class)
    public void packageCheckerTellsAnInstalledPackageFromAMissingOne() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        assertTrue(PackageChecker.isPackageInstalled("com.example.installed"));
        assertFalse(PackageChecker.isPackageInstalled("com.example.missing"));
        // With no stored version, a first launch does not count as an upgrade.
        assertFalse(AppVersion.isVersionUpgraded());
    }
}
