/*
 * Base class for the app's Robolectric tests. It starts MainActivity the way the launcher does,
 * reaches the WebView's RecordingWebView shadow and the bridges registered on it, and gives
 * helpers for permissions, Bluetooth, location providers, scan results, fixes and prompt answers.
 * Permissions, features and providers are set on the one shared Application, so subclasses arrange
 * them before start() when the first resume must already see them. Events the page would receive
 * are read back by name from the recorded scripts.
 */
package com.lorratro.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Starts MainActivity as the launcher does and reads what the app gives back to its page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, TextPdfDocument.class}, instrumentedPackages = "com.lorratro.app")
public abstract class AppTest {
    // A fixed device address in the colon-separated hex form that BluetoothAdapter.getRemoteDevice
    // accepts.
    static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    // Fine and coarse location plus Bluetooth scan and connect; granting all four leaves the
    // adapter's state as the only thing deciding the Bluetooth checks.
    static final String[] BLE = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    // The same Application the activity runs in, so permissions and system features set on its
    // shadow are what the activity's checkSelfPermission and getSystemService see.
    final Application app = RuntimeEnvironment.getApplication();
    // Kept so tests can drive later lifecycle steps such as pause() and newIntent() on the same
    // activity.
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecordingWebView web;

    /** App classes run on Robolectric's clock (instrumentedPackages), set here to today. */
    @Before
    public void today() { SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); }

    void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }

    void deny(String... permissions) { shadowOf(app).denyPermissions(permissions); }

    // setup() runs create, start and resume, so onResume's walk.resume() and scanner.start() have
    // already run when this returns.
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = Shadow.extract(webView());
        return activity;
    }

    // onCreate passes the WebView to setContentView, which makes it the content view's only child.
    WebView webView() { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    // The cast is unchecked, so a wrong type only fails with ClassCastException where the caller
    // assigns the result.
    @SuppressWarnings("unchecked")
    <T> T bridge(String name) { return (T) web.getJavascriptInterface(name); }

    // Runs what is queued on the main looper, such as broadcast deliveries and work a bridge
    // posts, so its events are recorded before the assertions read them.
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    List<JSONObject> events(String name) throws Exception { return web.events(name); }

    // Null when no event of that name was sent; absence is checked with events(name).size()
    // instead.
    JSONObject last(String name) throws Exception {
        List<JSONObject> all = web.events(name);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Bluetooth LE present and switched on. */
    BluetoothAdapter bluetooth() {
        // Without the LE feature the device counts as having no Bluetooth LE, whatever the
        // adapter's state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        return adapter;
    }

    /** A scan result from the address, a little after the last one. */
    void seen(BluetoothAdapter adapter, String address, int rssi) {
        // The result's timestamp is read after this advance, so successive results from one test
        // lie 200 ms apart on the elapsed clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), null, rssi, SystemClock.elapsedRealtimeNanos());
        // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES; the result goes to every
        // callback registered on the scanner.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) callback.onScanResult(1, result);
    }

    // The time and elapsed nanos are read from the current clocks, so the fix is taken at "now":
    // age zero and not before the start of a capture begun earlier.
    Location fix(String provider, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        location.setAccuracy(accuracy);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    // All three providers are enabled, so a bridge can ask any of them for a fix.
    LocationManager locations() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locations;
    }

    /** The permission prompt's answer, through the platform's dispatch, which ends the prompt. */
    void answerPermissions(int requestCode) {
        // With a null Intent the platform passes empty permission and result arrays, so the
        // outcome comes from what grant or deny set; MainActivity's precise-location case reads it
        // back with checkSelfPermission.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, null));
    }
}
