package net.vallara.ads.placement;

import static net.vallara.ads.Ads.controller;
import static net.vallara.ads.Ads.loads;
import static net.vallara.ads.Ads.names;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.util.List;
import java.util.Locale;

import net.vallara.ads.Ads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PreloadStrategyTest {

    private static final String ITEMS = "    serialList:\n"
            + "      - {vendor: FakeNetwork, cpm: 3, name: a}\n"
            + "      - {vendor: FakeNetwork, cpm: 2, name: b}\n"
            + "      - {vendor: FakeNetwork, cpm: 1, name: c}\n";

    @Test
    public void eachStrategyFillsThePoolToItsInventoryOnlyWhenItsTriggerHolds() {
        // The screen is turned off before start, so the app strategy cannot begin loading.
        Ads.setScreen(false);
        Ads.start("Session:\n    preload: {strategy: session, inventory: 2}\n" + ITEMS
                + "App:\n    preload: {strategy: app, inventory: 2}\n" + ITEMS
                + "Initiative:\n    preload: {strategy: initiative, inventory: 2}\n" + ITEMS);
        // Only getting the controller: this asks for no ads, as the zero counts below show.
        controller("Initiative");
        Loopers.runFor(1000);
        // no session, screen off, no loader: nothing loads
        assertEquals(List.of(), loads("Session"));
        assertEquals(List.of(), loads("App"));
        assertEquals(0, controller("Session").getPoolSize());

        // Starting an activity begins a session.
        Robolectric.buildActivity(Activity.class).create().start();
        Loopers.runUntil(() -> controller("Session").getPoolSize() == 2);
        // The extra second shows the pool stays at inventory 2, so c is never loaded.
        Loopers.runFor(1000);
        assertEquals(2, controller("Session").getPoolSize());
        assertEquals(List.of("a", "b"), loads("Session"));
        // App still waits for the screen.
        assertEquals(List.of(), loads("App"));

        Ads.setScreen(true);
        Loopers.runUntil(() -> controller("App").getPoolSize() == 2);
        Loopers.runFor(1000);
        assertEquals(2, controller("App").getPoolSize());
        assertEquals(List.of("a", "b"), loads("App"));

        // an initiative placement loads for a loader only, whatever its inventory
        assertEquals(List.of(), loads("Initiative"));
        assertEquals(0, controller("Initiative").getPoolSize());
        // A request for 1 loads only the first item.
        Ads.Load load = Ads.Load.request("Initiative", 1).awaitEnd();
        assertEquals(List.of("a"), names(load.ads));
        assertEquals(null, load.error);
        Loopers.runFor(1000);
        assertEquals(List.of("a"), loads("Initiative"));
        // The ad went to the loader, so the pool stays empty.
        assertEquals(0, controller("Initiative").getPoolSize());

        // the strategy's name is read whatever the device's language
        Locale.setDefault(new Locale("tr"));
        // In Turkish, upper-casing i gives a dotted İ, so a lookup that relied on the default
        // locale would miss INITIATIVE.
        assertEquals(PlacementConfig.InventoryConfig.StrategyType.INITIATIVE,
                PlacementConfig.InventoryConfig.StrategyType.fromString("initiative"));
    }
}
