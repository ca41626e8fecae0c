/*
 * The app's start: a WebView showing the packaged page, with the bridges added under the names
 * the page uses. A tapped notification reopens the page with its route and details in the query.
 * Permission results and lifecycle steps are handed to the bridge that owns them.
 */
package com.lorratro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final int RECEIPT_REQUEST = 1070;
    private static final String PAGE = LorratroWebNavigationPolicy.PACKAGED_ROOT + "index.html";

    private WebView web;
    private LorratroProximityBridge proximity;
    private LorratroIntegrityBridge integrity;
    private LorratroPresenceBridge presence;
    private LorratroWalkBridge walk;
    private LorratroScannerStatus scanner;
    /**
     * The receipt text waiting for the person to choose where it is saved.
     */
    private String pendingReceipt;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        proximity = new LorratroProximityBridge(this, web);
        integrity = new LorratroIntegrityBridge(this, web);
        presence = new LorratroPresenceBridge(this, web);
        walk = new LorratroWalkBridge(this, web);
        scanner = new LorratroScannerStatus(this, web);
        web.addJavascriptInterface(proximity, "LorratroProximity");
        web.addJavascriptInterface(integrity, "LorratroIntegrity");
        web.addJavascriptInterface(presence, "LorratroPresence");
        web.addJavascriptInterface(walk, "LorratroWalk");
        web.addJavascriptInterface(this, "LorratroApp");
        web.loadUrl(pageUrl(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        web.loadUrl(pageUrl(intent));
    }

    /**
     * The extras that LorratroNotificationManager.post puts in a notification's intent become the
     * query, e.g. index.html?route=scan&type=success&point=…; any other start shows the page bare.
     */
    private static String pageUrl(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra("lorratro_notification_route");
        if (route == null) return PAGE;
        Uri.Builder url = Uri.parse(PAGE).buildUpon().appendQueryParameter("route", route);
        for (String key : new String[] {"type", "point", "routine", "date", "account"}) {
            String value = intent.getStringExtra("lorratro_notification_" + key);
            url.appendQueryParameter(key, value == null ? "" : value);
        }
        return url.build().toString();
    }

    private boolean trusted() { return LorratroWebNavigationPolicy.isPackagedAsset(web.getUrl()); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        switch (requestCode) {
            case LorratroProximityBridge.PRECISE_PERMISSION_REQUEST -> proximity.onGpsPermissionResult(
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            case LorratroBleDiagnostic.PERMISSION_REQUEST -> proximity.onBlePermissionResult();
            case LorratroBlePointScanner.PERMISSION_REQUEST -> proximity.onBlePointPermissionResult();
            case LorratroPresenceBridge.GPS_PERMISSION_REQUEST -> presence.onGpsPermissionResult();
            case LorratroPresenceBridge.BLE_PERMISSION_REQUEST -> presence.onBlePermissionResult();
            case LorratroWalkBridge.PERMISSION_REQUEST -> walk.onPermissionResult();
            default -> { }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        walk.resume();
        scanner.start();
    }

    @Override
    protected void onPause() {
        walk.pause();
        scanner.stop();
        super.onPause();
    }

    /**
     * A permission prompt only pauses the activity, so the pending reads end here, not on pause.
     */
    @Override
    protected void onStop() {
        proximity.cancelBlePointRead();
        presence.cancelPending();
        integrity.cancelPending();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        proximity.close();
        integrity.close();
        presence.close();
        walk.close();
        super.onDestroy();
    }

    /**
     * Binds push messages to the account and returns the installation id, token and whether
     * notifications are enabled, as JSON.
     */
    @JavascriptInterface
    public String registerPush(String accountId, String preferencesJson) {
        return LorratroFirebaseService.registration(this, accountId, preferencesJson);
    }

    /**
     * Leaving the account drops its push binding, reminders and notifications.
     */
    @JavascriptInterface
    public void clearAccount() {
        runOnUiThread(() -> {
            if (!trusted()) return;
            LorratroFirebaseService.clearAccount(this);
            LorratroNotificationManager.cancel(this);
        });
    }

    /**
     * Any activity of the account restarts the inactivity reminders.
     */
    @JavascriptInterface
    public void activity(String accountId) {
        runOnUiThread(() -> { if (trusted()) LorratroNotificationManager.activity(this, accountId); });
    }

    @JavascriptInterface
    public void openScannerSettings(String key) {
        runOnUiThread(() -> scanner.openSettings(key));
    }

    /**
     * Asks where to save the receipt; onActivityResult writes it there.
     */
    @JavascriptInterface
    public void saveReceipt(String text) {
        runOnUiThread(() -> {
            if (!trusted() || text == null) return;
            pendingReceipt = text;
            try {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
                    .putExtra(Intent.EXTRA_TITLE, "justificatif-dons.pdf"), RECEIPT_REQUEST);
            } catch (RuntimeException unavailable) {
                pendingReceipt = null;
                receiptResult(false, "RECEIPT_PICKER_UNAVAILABLE");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RECEIPT_REQUEST || pendingReceipt == null) return;
        String text = pendingReceipt;
        pendingReceipt = null;
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) { receiptResult(false, "RECEIPT_CANCELLED"); return; }
        try {
            DonationReceiptPdf.write(this, uri, text);
            receiptResult(true, null);
        } catch (IOException | RuntimeException failure) {
            receiptResult(false, "RECEIPT_WRITE_FAILED");
        }
    }

    private void receiptResult(boolean saved, String error) {
        if (!trusted()) return;
        try {
            JSONObject detail = new JSONObject().put("saved", saved);
            if (error != null) detail.put("error", error);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('lorratro-receipt-native',{detail:"
                + detail + "}));", null);
        } catch (JSONException ignored) {
            // Keys are constant, so building the detail object does not fail.
        }
    }
}
