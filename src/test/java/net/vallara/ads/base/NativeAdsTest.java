package net.vallara.ads.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.app.framework.Loopers;
import com.tormerio.app.framework.TestApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.vallara.AppCore;
import net.vallara.ads.Ads;
import net.vallara.ads.R;
import net.vallara.ads.adadapter.DfpNativeAdapter.DfpNativeAd;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.interstitialad.NativeInterstitial;
import net.vallara.ads.nativead.NativeAdManager;
import net.vallara.ads.placement.AdPlacementController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class NativeAdsTest {

    @Test
    public void dfpNativeAdsLoadIntoTheirPoolsAndShowFullScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // Only RaceNative is activated, yet AcbAdsStandby is asserted to fill as well when the
        // session starts.
        Ads.put("nativeAds", (
                "RaceNative: {preload: {strategy: session, inventory: 1},"
                + " serialList: [{vendor: DfpNative, cpm: 1, placementIds: [/6499/native], categories: [2]}]}\n"
                + "AcbAdsStandby: {preload: {strategy: session, inventory: 1},"
                + " serialList: [{vendor: DfpNative, cpm: 1, placementIds: [/6499/standby]}]}\n"));
        Ads.put("interstitialAds", (
                "FullScreen: {serialList: [{vendor: DfpNative, cpm: 1, placementIds: [/6499/full], requestInfo: 'https://drift.example/news'}]}\n"
                + "EmptyBody: {serialList: [{vendor: DfpNative, cpm: 1, placementIds: [/6499/empty]}]}\n"
                + "WifiOnly: {serialList: [{vendor: DfpNative, cpm: 1, placementIds: [/6499/wifi], requirements: {wifiOnly: true}}]}\n"));
        AppCore.getInstance().initialize((android.app.Application) app);
        NativeAdManager.getInstance().activatePlacements("RaceNative");
        InterstitialAdManager.getInstance().activatePlacements("FullScreen", "EmptyBody", "WifiOnly");

        // the session starts: the native pools fill, the standby one too
        Robolectric.buildActivity(Activity.class).create().start();
        AdPlacementController natives = NativeAdManager.getInstance().getNativeAd(app, "RaceNative");
        // Both pools reach their inventory of 1 before anything is fetched.
        Loopers.runUntil(() -> natives.getPoolSize() == 1 && NativeAdManager.getInstance().getStandbyAd().getPoolSize() == 1);
        DfpNativeAd ad = (DfpNativeAd) natives.fetchAds(1, false, "test").get(0);
        // The title repeats the unit id and the body is empty. The URLs carry the id
        // percent-encoded: "/6499/native" gives "%2F6499%2Fnative".
        assertEquals("/6499/native", ad.getTitle());
        assertEquals("", ad.getBody());
        assertEquals("https://ads.invalid/%2F6499%2Fnative/icon.png", ad.getIconUrl());
        assertEquals("https://ads.invalid/%2F6499%2Fnative/image.png", ad.getImageUrl());
        assertEquals("Open", ad.getCallToAction());
        assertEquals("/6499/standby", ((AdObject) NativeAdManager.getInstance().getStandbyAd().fetchAds(1, false, "test").get(0)).getTitle());

        // a native ad in an interstitial placement is shown full screen
        QuietAd fullScreen = (QuietAd) Ads.Load.request("FullScreen", 1).awaitEnd().ads.get(0);
        assertTrue(fullScreen instanceof NativeInterstitial.NativeInterstitialAd);
        Ads.Events events = new Ads.Events();
        fullScreen.setListener(events);
        fullScreen.show();
        Loopers.idleAll();
        FullAdActivity activity = Loopers.opened(FullAdActivity.class);
        assertEquals("/6499/full", ((TextView) activity.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("drift.example", ((TextView) activity.findViewById(R.id.ad_subtitle)).getText().toString());
        assertEquals("https://drift.example/news", ((TextView) activity.findViewById(R.id.ad_body)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_body).getVisibility());
        assertEquals("Install", ((TextView) activity.findViewById(R.id.ad_action)).getText().toString());
        // Until a click or close, the listener has only heard "shown".
        assertEquals(List.of("shown"), events.heard);
        activity.findViewById(R.id.ad_action).performClick();
        activity.findViewById(R.id.close_btn).performClick();
        Loopers.idleAll();
        assertTrue(activity.isDestroyed());
        assertEquals(List.of("shown", "clicked", "closed"), events.heard);
        // After closing, the ad is invalid and cannot be shown again.
        assertTrue(fullScreen.isInvalid());

        ((QuietAd) Ads.Load.request("EmptyBody", 1).awaitEnd().ads.get(0)).show();
        Loopers.idleAll();
        // EmptyBody has no requestInfo, so the body view is hidden rather than shown empty.
        assertEquals(View.GONE, Loopers.opened(FullAdActivity.class).findViewById(R.id.ad_body).getVisibility());

        // a native request that doesn't meet its requirements (wifi, on a mobile network) fails with 14
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        Ads.Load wifiOnly = Ads.Load.request("WifiOnly", 1).awaitEnd();
        assertTrue(wifiOnly.ads.isEmpty());
        assertEquals(14, wifiOnly.error.getCode());
        assertNotNull(activity);
        // A failed request leaves no ad waiting for FullAdActivity.
        assertNull(FullAdActivity.pendingAd);

        // an ad bound to a view already on screen counts its impression at once
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerView.NativeAdView onScreen = new ContainerView.NativeAdView(host);
        host.setContentView(onScreen);
        List<String> heard = new ArrayList<>();
        ad.setListener(new AdObject.Listener() {
            public void onShown(AdObject shownAd) {
                heard.add("shown");
            }

            public void onClicked(AdObject clickedAd) {
            }

            public void onClosed(AdObject closedAd) {
            }
        });
        // Reported during bindAd itself, with no looper run.
        onScreen.bindAd(ad, false);
        assertEquals(List.of("shown"), heard);
    }

    @Test
    public void anAdsImageAtAWebAddressIsFetchedAndShown() throws IOException {
        // The bytes served at /image.png.
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        // Port 0 lets the system pick a free port. It is read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerView.AdPrimaryView view = new ContainerView.AdPrimaryView(host);
        host.setContentView(view);
        view.setImageUrl("http://localhost:" + server.getAddress().getPort() + "/image.png");
        ImageView image = (ImageView) view.getChildAt(0);
        // The image arrives asynchronously, so the loopers run until the drawable is set.
        Loopers.runUntil(() -> image.getDrawable() != null);
        // Stops at once, without waiting for exchanges to finish.
        server.stop(0);
    }
}
