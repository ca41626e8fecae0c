/*
 * Scans for one Bluetooth LE address on behalf of a caller-named request and reports whether its
 * signal reached an RSSI threshold, as JSON events tagged with request_id. start validates id,
 * address and threshold and may ask for permissions, which the activity hands back through
 * onPermissionResult. beginScan then registers a callback and a 14-second timeout. Results run on
 * the UI thread through inspect, which filters them with LorratroBleObservation.usable and sends
 * ble-point-result once enough consecutive strong samples arrive. Failures, the timeout and cancel
 * end through fail; a non-null requestId marks the one request allowed at a time.
 */
package com.lorratro.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LorratroBlePointScanner {
    private static final long DURATION_MS = 14_000L;
    private static final String DENIED_PREFERENCE = "lorratro_ble_permission_denied";
    /**
     * Default request code, different from LorratroBleDiagnostic's 1052; the three-argument
     * constructor lets a caller pick another.
     */
    static final int PERMISSION_REQUEST = 1053;
    private static final ParcelUuid MOKO_SERVICE =
            ParcelUuid.fromString("0000feab-0000-1000-8000-00805f9b34fb");

    private final Activity activity;
    private final EventEmitter emitter;
    /**
     * Passed to requestPermissions; the activity matches it to call onPermissionResult.
     */
    private final int permissionRequestCode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback callback;
    private BluetoothLeScanner scanner;
    private Runnable timeout;
    /**
     * Taken from elapsedRealtimeNanos, the same clock as ScanResult.getTimestampNanos, so usable
     * can compare the two.
     */
    private long startedNanos;
    /**
     * Newest accepted timestamp; results at or before it are treated as repeats.
     */
    private long lastAcceptedTimestamp;
    /**
     * Non-null while a request owns the scanner, including during its permission prompt; a second
     * start then gets BLE_SCAN_BUSY.
     */
    private String requestId;
    private String expectedAddress;
    private int minRssi;
    private int observations;
    private int requiredSamples = 1;
    /**
     * Consecutive readings at or above minRssi; a weak reading empties it.
     */
    private final List<Integer> strongSamples = new ArrayList<>();
    private boolean scanning;
    private boolean permissionPromptInFlight;

    interface EventEmitter { void send(String type, JSONObject data); }

    LorratroBlePointScanner(Activity activity, EventEmitter emitter) {
        this(activity, emitter, PERMISSION_REQUEST);
    }

    LorratroBlePointScanner(Activity activity, EventEmitter emitter, int permissionRequestCode) {
        this.activity = activity;
        this.emitter = emitter;
        this.permissionRequestCode = permissionRequestCode;
    }

    void start(String address, String id, int threshold) { start(address, id, threshold, 1); }

    void start(String address, String id, int threshold, int samples) {
        // An id that fails the pattern (8 to 80 letters, digits, _ or -) is dropped silently,
        // since there is no valid id to address an error to.
        if (id == null || !id.matches("[A-Za-z0-9_-]{8,80}")) return;
        // The busy error goes to the new id; the running request is left alone.
        if (requestId != null || permissionPromptInFlight) { emitError(id, "BLE_SCAN_BUSY"); return; }
        // Claimed before the remaining checks so fail can report them under this id and release
        // it.
        requestId = id;
        if (address == null || !address.matches("(?i)^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")) {
            fail("BLE_ADDRESS_INVALID");
            return;
        }
        // Threshold must lie in -100..-20 dBm inclusive, e.g. -70 passes and -15 fails.
        if (threshold < -100 || threshold > -20) {
            fail("BLE_THRESHOLD_INVALID");
            return;
        }
        expectedAddress = address.toUpperCase(Locale.ROOT);
        minRssi = threshold;
        observations = 0;
        // Only 3 selects the three-sample mode; any other value, e.g. 2 or 0, means one sample.
        requiredSamples = samples == 3 ? 3 : 1;
        lastAcceptedTimestamp = 0L;
        strongSamples.clear();
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            fail("BLE_UNSUPPORTED");
            return;
        }
        if (!permissionsGranted()) {
            // A stored denial fails at once instead of opening the dialog again.
            if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean(DENIED_PREFERENCE, false)) {
                fail("BLE_PERMISSION_DENIED");
            } else {
                List<String> required = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!granted(Manifest.permission.BLUETOOTH_SCAN)) required.add(Manifest.permission.BLUETOOTH_SCAN);
                    if (!granted(Manifest.permission.BLUETOOTH_CONNECT)) required.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
                if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    required.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (!granted(Manifest.permission.ACCESS_COARSE_LOCATION))
                        required.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                // requestId stays set while the dialog is open, so the request is resumed or
                // failed by onPermissionResult.
                permissionPromptInFlight = true;
                try { activity.requestPermissions(required.toArray(new String[0]), permissionRequestCode); }
                catch (RuntimeException exception) { permissionPromptInFlight = false; fail("BLE_PERMISSION_REQUIRED"); }
            }
            return;
        }
        rememberDenied(false);
        beginScan();
    }

    /**
     * The grant state is stored even when the request was cancelled during the prompt; in that
     * case requestId is null and nothing else happens.
     */
    void onPermissionResult() {
        permissionPromptInFlight = false;
        boolean allowed = permissionsGranted();
        rememberDenied(!allowed);
        if (requestId == null) return;
        if (!allowed) fail("BLE_PERMISSION_DENIED");
        else beginScan();
    }

    private void beginScan() {
        if (!permissionsGranted()) { fail("BLE_PERMISSION_REQUIRED"); return; }
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) { fail("BLE_UNSUPPORTED"); return; }
        try {
            if (!adapter.isEnabled()) { fail("BLE_BLUETOOTH_DISABLED"); return; }
            // Before Android 12, scans also depend on location services being on; API 28 and later
            // ask isLocationEnabled, while older versions accept either the GPS or the network
            // provider.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                boolean locationOn = lm != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? lm.isLocationEnabled() : lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
                if (!locationOn) { fail("BLE_LOCATION_DISABLED"); return; }
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) { fail("BLE_SCANNER_UNAVAILABLE"); return; }
            // Captured so callbacks and the timeout act only while this same request is current;
            // events from an ended scan are ignored.
            String scanId = requestId;
            startedNanos = SystemClock.elapsedRealtimeNanos();
            callback = new ScanCallback() {
                @Override public void onScanResult(int type, ScanResult result) { activity.runOnUiThread(() -> inspect(scanId, result)); }
                @Override public void onBatchScanResults(List<ScanResult> results) { activity.runOnUiThread(() -> { for (ScanResult r : results) inspect(scanId, r); }); }
                @Override public void onScanFailed(int errorCode) { activity.runOnUiThread(() -> { if (scanId.equals(requestId) && scanning) fail("BLE_SCAN_FAILED"); }); }
            };
            scanning = true;
            scanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build(), callback);
            emitter.send("ble-point-progress", json("request_id", scanId, "state", "scanning", "seconds", 14));
            // With observations above zero the beacon was heard but never gave enough strong
            // samples, so the reason is BLE_SIGNAL_TOO_WEAK.
            timeout = () -> { if (scanId.equals(requestId)) fail(observations > 0 ? "BLE_SIGNAL_TOO_WEAK" : "BLE_BEACON_NOT_DETECTED"); };
            handler.postDelayed(timeout, DURATION_MS);
        } catch (SecurityException exception) { fail("BLE_PERMISSION_REQUIRED"); }
        catch (RuntimeException exception) { fail("BLE_SCAN_FAILED"); }
    }

    private void inspect(String id, ScanResult result) {
        if (!scanning || !id.equals(requestId) || result == null || result.getDevice() == null) return;
        try {
            long now = SystemClock.elapsedRealtimeNanos();
            // Requires the same address, RSSI in -127..-1 and a timestamp from this scan that is
            // at most 5 seconds old.
            if (!LorratroBleObservation.usable(expectedAddress, result.getDevice().getAddress(),
                    startedNanos, result.getTimestampNanos(), now, result.getRssi())) return;
            // Skips a reading whose timestamp is not newer than the last accepted one, e.g. the
            // same advertisement delivered twice.
            if (result.getTimestampNanos() <= lastAcceptedTimestamp) return;
            lastAcceptedTimestamp = result.getTimestampNanos();
            observations++;
            int rssi = result.getRssi();
            // A weak reading restarts the streak, so three-sample mode needs three strong readings
            // in a row; with threshold -70, readings -65 then -72 reset it, and -60, -68, -69 then
            // succeed.
            if (rssi < minRssi) {
                strongSamples.clear();
                emitter.send("ble-point-progress", json("request_id", id, "state", "weak", "rssi", rssi, "observations", observations));
                return;
            }
            strongSamples.add(rssi);
            if (strongSamples.size() < requiredSamples) return;
            // The weakest sample in the streak is reported, -69 in that example.
            int conservativeRssi = rssi;
            for (int sample : strongSamples) conservativeRssi = Math.min(conservativeRssi, sample);
            // captured_at is the wall clock shifted back by the reading's age, formatted as UTC
            // ISO-8601 with milliseconds.
            long ageMs = (now - result.getTimestampNanos()) / 1_000_000L;
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject data = json("request_id", id, "identifier", expectedAddress, "rssi", conservativeRssi,
                    "samples", new JSONArray(strongSamples),
                    "scan_elapsed_ms", (now - startedNanos) / 1_000_000L,
                    "captured_at", iso.format(new Date(System.currentTimeMillis() - ageMs)),
                    "age_ms", ageMs, "observations", observations,
                    "moko_service_seen", result.getScanRecord() != null
                            && result.getScanRecord().getServiceData(MOKO_SERVICE) != null,
                    "cryptographic_proof", false);
            // The request is released before the result is sent, so a new start is accepted once
            // the result is out.
            stopInternal();
            emitter.send("ble-point-result", data);
        } catch (SecurityException exception) { fail("BLE_PERMISSION_REQUIRED"); }
    }

    /**
     * A null id cancels whatever request is current; a non-matching id does nothing.
     */
    void cancel(String id) { if (requestId != null && (id == null || requestId.equals(id))) fail("BLE_SCAN_CANCELLED"); }
    /**
     * The id is read before stopInternal clears it; with no request nothing is sent.
     */
    private void fail(String code) { String id = requestId; stopInternal(); if (id != null) emitError(id, code); }
    private void emitError(String id, String code) { emitter.send("ble-point-error", json("request_id", id, "code", code)); }
    /**
     * && binds tighter than ||, so this reads: fine location and (before Android 12, or both
     * Bluetooth permissions).
     */
    private boolean permissionsGranted() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_SCAN)
                && granted(Manifest.permission.BLUETOOTH_CONNECT));
    }
    private boolean granted(String permission) { return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }
    private void rememberDenied(boolean denied) { activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(DENIED_PREFERENCE, denied).apply(); }
    /**
     * scanning goes false first so results already queued on the UI thread are dropped; stopScan
     * is skipped on Android 12 and later without BLUETOOTH_SCAN, and permissionPromptInFlight is
     * left as it is.
     */
    private void stopInternal() {
        scanning = false;
        if (timeout != null) { handler.removeCallbacks(timeout); timeout = null; }
        if (scanner != null && callback != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED))
            try { scanner.stopScan(callback); } catch (RuntimeException ignored) { }
        scanner = null; callback = null; requestId = null; expectedAddress = null;
    }
    /**
     * Ends any current request with BLE_SCAN_CANCELLED.
     */
    void close() { cancel(null); }
    /**
     * Alternating key/value arguments, as in LorratroBleDiagnostic.json.
     */
    private static JSONObject json(Object... fields) {
        JSONObject value = new JSONObject();
        try { for (int index = 0; index < fields.length; index += 2) value.put((String) fields[index], fields[index + 1]); }
        catch (JSONException exception) { throw new IllegalStateException("BLE event", exception); }
        return value;
    }
}
