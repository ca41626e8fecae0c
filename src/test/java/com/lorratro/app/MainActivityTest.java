/*
 * Checks MainActivity's start: the packaged page with every bridge under its page name, the URL a
 * tapped notification opens both on a fresh start and through onNewIntent, and that no bridge
 * gives anything to a page loaded from outside the packaged assets. It also checks
 * LorratroWebNavigationPolicy's decision on chosen URLs, including query, climbing and
 * foreign-host cases.
 */
package com.lorratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

public class MainActivityTest extends AppTest {
    /**
     * Right length for a request hash, so a refusal below comes from trust and not from the hash.
     */
    private static final String HASH = "A".repeat(43);

    @Test
    public void startsOnThePackagedPageWithTheBridges() {
        start();
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue(bridge("LorratroProximity") instanceof LorratroProximityBridge);
        assertTrue(bridge("LorratroPresence") instanceof LorratroPresenceBridge);
        assertTrue(bridge("LorratroWalk") instanceof LorratroWalkBridge);
        assertTrue(bridge("LorratroIntegrity") instanceof LorratroIntegrityBridge);
        // The activity registers itself as LorratroApp, so the page reaches registerPush,
        // saveReceipt and the others on it.
        assertSame(activity, bridge("LorratroApp"));
    }

    @Test
    public void aTappedNotificationOpensThePageAtItsRouteWithItsDetails() throws Exception {
        // Granted so that post shows the notification and returns true.
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // The payload's keys come back under shorter query names, e.g. pointId as point and
        // accountId as account, as the expected URL shows.
        JSONObject payload = new JSONObject().put("eventKey", "evt-1").put("title", "Point validé").put("body", "Bravo")
            .put("route", "map-point").put("type", "success").put("pointId", "p-9").put("routineId", "r-3")
            .put("localDate", "2026-12-17").put("accountId", "a-1");
        assertTrue(LorratroNotificationManager.post(app, payload));
        // The notification is found under its event key as tag, with id 1.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification("evt-1", 1);
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();

        String expected = "file:///android_asset/index.html?route=map-point&type=success&point=p-9&routine=r-3&date=2026-12-17&account=a-1";
        // A new activity started by the tapped intent builds its URL in onCreate from getIntent().
        RecordingWebView opened = Shadow.extract(((android.view.ViewGroup) Robolectric.buildActivity(MainActivity.class, tapped)
            .setup().get().findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(expected, opened.getLastLoadedUrl());

        start();
        // An already running activity gets the same URL through onNewIntent, which reloads the
        // page.
        controller.newIntent(tapped);
        assertEquals(expected, web.getLastLoadedUrl());
        assertEquals("map-point", Uri.parse(web.getLastLoadedUrl()).getQueryParameter("route"));
    }

    @Test
    public void anUntrustedPageGetsNothingFromABridge() throws Exception {
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        start();
        // After this load web.getUrl() is no longer a packaged asset, so every trusted() check
        // fails; clearing the scripts keeps only what the bridges send from here.
        webView().loadUrl("https://points.example/index.html");
        web.scripts.clear();
        LorratroIntegrityBridge integrity = bridge("LorratroIntegrity");
        integrity.requestIntegrityToken("request-0001", HASH);
        LorratroPresenceBridge presence = bridge("LorratroPresence");
        presence.capturePresence("request-0001", "{}", "qr");
        LorratroWalkBridge walk = bridge("LorratroWalk");
        // Activity recognition is granted above, so any refusal of the walk comes from the page
        // not being trusted rather than from a missing permission.
        walk.startWalkSession("distance", 100, "walk-key");
        activity.saveReceipt("JUSTIFICATIF");
        activity.openScannerSettings("nfc");
        idle();
        // No script, no started service and no started activity: each call was refused before
        // doing anything.
        assertTrue(web.scripts.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyPackagedAssetPagesAreTrusted() {
        // The ".." sits in the query, which is split off before the check, so the page is still
        // trusted.
        assertTrue(LorratroWebNavigationPolicy.isPackagedAsset("file:///android_asset/index.html?route=scan&point=a..b"));
        assertFalse(LorratroWebNavigationPolicy.isPackagedAsset(null));
        assertFalse(LorratroWebNavigationPolicy.isPackagedAsset("file:///android_asset/../databases/x.html"));
        assertFalse(LorratroWebNavigationPolicy.isPackagedAsset("file:///data/data/index.html"));
        // The asset path only appears inside an https URL's path, so the URL does not start with
        // the packaged root.
        assertFalse(LorratroWebNavigationPolicy.isPackagedAsset("https://evil.example/file:///android_asset/"));
    }
}
