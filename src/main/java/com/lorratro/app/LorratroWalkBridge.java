/*
 * Exposes walk-tracking controls to JavaScript in a WebView and starts or stops
 * LorratroWalkService on the page's behalf. startWalkSession checks the goal, stores it as a
 * pending request, and then either launches at once or asks for the activity-recognition
 * permission. The host activity must forward the permission result to onPermissionResult and its
 * lifecycle to pause, resume and close. launch clears the pending request, so each stored request
 * starts the service at most once, and only while the activity is in the foreground and the
 * WebView shows a packaged asset.
 */
package com.lorratro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public final class LorratroWalkBridge {
    /**
     * The host activity must match this request code when routing onRequestPermissionsResult to
     * onPermissionResult.
     */
    static final int PERMISSION_REQUEST = 1065;
    private final Activity activity;
    private final WebView web;
    private String pendingType;
    private int pendingValue;
    private String pendingKey;
    private boolean foreground = true;
    LorratroWalkBridge(Activity activity, WebView web) { this.activity = activity; this.web = web; }
    /**
     * Checked before every action: the WebView's current URL must count as a packaged asset under
     * LorratroWebNavigationPolicy.
     */
    private boolean trusted() { return LorratroWebNavigationPolicy.isPackagedAsset(web.getUrl()); }

    @JavascriptInterface
    public void startWalkSession(String type, int value, String key) {
        // JavaScript interface calls arrive on a background thread, so work touching the activity
        // and the WebView is posted to the UI thread.
        activity.runOnUiThread(() -> {
            // These ranges match the ones the service checks again: distance 100 to 10000,
            // duration 1 to 90. Any other input is ignored without a reply to the page.
            if (!trusted() || !foreground || key == null || key.length() > 512 ||
                !(("distance".equals(type) && value >= 100 && value <= 10000) ||
                  ("duration".equals(type) && value >= 1 && value <= 90))) return;
            pendingType = type; pendingValue = value; pendingKey = key;
            // Activity recognition is a runtime permission only from Android 10 (Q), so below that
            // the session launches directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) launch();
            else activity.requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, PERMISSION_REQUEST);
        });
    }
    @JavascriptInterface public void startWalk(String type, int value) {}
    /**
     * isTracking and getState read the service's static flag and stored state directly, without
     * going through the UI thread.
     */
    @JavascriptInterface public boolean isTracking() { return LorratroWalkService.running; }
    @JavascriptInterface public String getState() { return LorratroWalkService.snapshot(activity); }
    @JavascriptInterface public void stopWalk() {
        // Clearing pendingKey also cancels a launch still waiting for permission or for resume.
        activity.runOnUiThread(() -> { if (trusted()) { pendingKey = null; activity.startService(new Intent(activity, LorratroWalkService.class).setAction(LorratroWalkService.STOP)); } });
    }
    /**
     * A denial reports ACTIVITY_PERMISSION_REQUIRED to the page and drops the request. A grant
     * that arrives while in the background waits for resume.
     */
    void onPermissionResult() {
        if (pendingKey == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            error("ACTIVITY_PERMISSION_REQUIRED"); pendingKey = null; return;
        }
        if (foreground) launch();
    }
    private void launch() {
        if (pendingKey == null || !foreground || !trusted()) return;
        Intent intent = new Intent(activity, LorratroWalkService.class)
            .putExtra("type", pendingType).putExtra("goal", pendingValue).putExtra("key", pendingKey);
        // A start refused by the system surfaces as a RuntimeException and is reported to the page
        // as BACKGROUND_START_FAILED.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent); else activity.startService(intent); }
        catch (RuntimeException ignored) { error("BACKGROUND_START_FAILED"); }
        // Cleared in both outcomes, so resume never retries a failed start.
        pendingKey = null;
    }
    private void error(String reason) {
        try { JSONObject state = new JSONObject(); state.put("status", "ERROR"); state.put("reason", reason);
            // The error only reaches the page if it defines window.LorratroWalkUi.
            web.evaluateJavascript("window.LorratroWalkUi&&window.LorratroWalkUi.onNative("+state+");", null); } catch (Exception ignored) {}
    }
    void pause() { foreground = false; }
    /**
     * Launches a request that was granted while the activity was paused. onPermissionResult then
     * finds pendingKey null and does nothing.
     */
    void resume() {
        foreground = true;
        if (pendingKey != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED)) launch();
    }
    void close() { pendingKey = null; }
}
