/*
 * Runs a fixed 14-second Bluetooth LE scan for one MAC address and reports what was seen as JSON
 * events sent through an EventEmitter. start validates the address and device support and may ask
 * for missing permissions; the activity must pass that result back through onPermissionResult.
 * startScan then registers a callback and a main-thread timeout. Results are moved to the UI
 * thread and counted by inspect. The timeout calls finish, which sends one result event, while
 * failures send ble-error with a code; stop resets the shared scan state.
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class LorratroBleDiagnostic {
    /**
     * Scan length; the 14 in the scanning progress event is this value in seconds, so both must
     * change together.
     */
    private static final long DURATION_MS = 14_000L;
    /**
     * Six colon-separated hex pairs in either case, e.g. aa:BB:01:23:45:67; dashes or missing
     * colons fail.
     */
    private static final String MAC_PATTERN = "(?i)^[0-9a-f]{2}(:[0-9a-f]{2}){5}$";
    /**
     * Same key as LorratroBlePointScanner. getPreferences is per activity, so when both use one
     * activity, a denial stored by either stops prompting in both.
     */
    private static final String DENIED_PREFERENCE = "lorratro_ble_permission_denied";
    /**
     * Request code passed to requestPermissions, so the activity can route the matching result to
     * onPermissionResult.
     */
    static final int PERMISSION_REQUEST = 1052;
    private static final ParcelUuid MOKO_SERVICE =
            ParcelUuid.fromString("0000feab-0000-1000-8000-00805f9b34fb");

    private final Activity activity;
    private final EventEmitter emitter;
    private final BluetoothManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback callback;
    private BluetoothLeScanner scanner;
    private Runnable timeout;
    private String expectedAddress;
    /**
     * Address kept across a permission prompt so onPermissionResult can start the scan it was
     * asked for.
     */
    private String pendingAddress;
    private long startedAt;
    private int detections;
    private int strongestRssi;
    private int lastRssi;
    private boolean sawMokoService;
    /**
     * True from just before startScan registers the callback until stop; inspect and the failure
     * callback drop anything that arrives while it is false.
     */
    private boolean inProgress;
    private boolean permissionPromptInFlight;

    LorratroBleDiagnostic(Activity activity, EventEmitter emitter) {
        this.activity = activity;
        this.emitter = emitter;
        manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Any running scan is stopped first, so at most one scan is active; while a permission prompt
     * is open nothing runs, and the address waiting on it is kept. Input is trimmed and
     * upper-cased, e.g. " aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
     */
    void start(String address) {
        if (!permissionPromptInFlight) stop();
        if (address == null || !address.trim().matches(MAC_PATTERN)) {
            error("BLE_ADDRESS_INVALID");
            return;
        }
        String normalized = address.trim().toUpperCase(Locale.ROOT);
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                || manager == null || manager.getAdapter() == null) {
            error("BLE_UNSUPPORTED");
            return;
        }
        if (!permissionsGranted()) {
            if (wasPermissionDenied()) {
                reportPermissionDenied();
            } else if (permissionPromptInFlight) {
                error("BLE_PERMISSION_PENDING");
            } else {
                pendingAddress = normalized;
                // Only the permissions still missing are requested: on Android 12 and later the
                // two Bluetooth ones, and on every version fine location, with coarse added only
                // when fine is missing too.
                List<String> permissions = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!granted(Manifest.permission.BLUETOOTH_SCAN)) permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                    if (!granted(Manifest.permission.BLUETOOTH_CONNECT)) permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
                if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (!granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                }
                if (permissions.isEmpty()) {
                    error("BLE_PERMISSION_REQUIRED");
                    return;
                }
                // Set before the call so a start arriving while the dialog is open reports
                // BLE_PERMISSION_PENDING instead of prompting again; reset if the request throws.
                permissionPromptInFlight = true;
                try {
                    activity.requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST);
                } catch (RuntimeException exception) {
                    permissionPromptInFlight = false;
                    pendingAddress = null;
                    error("BLE_PERMISSION_REQUIRED");
                }
            }
            return;
        }
        // Permissions are held now, e.g. granted later in system settings, so a stored denial is
        // cleared and a future revocation can prompt again.
        if (wasPermissionDenied()) persistPermissionDenied(false);
        startScan(normalized);
    }

    /**
     * Rechecks the live grant state instead of reading the dialog's answers. A refusal is stored
     * so later starts skip the dialog, and on success the parked address, if any, is scanned.
     */
    void onPermissionResult() {
        String address = pendingAddress;
        pendingAddress = null;
        permissionPromptInFlight = false;
        if (!permissionsGranted()) {
            persistPermissionDenied(true);
            reportPermissionDenied();
        } else {
            persistPermissionDenied(false);
            if (address != null) startScan(address);
        }
    }

    private void startScan(String address) {
        if (!permissionsGranted()) {
            error("BLE_PERMISSION_REQUIRED");
            return;
        }
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            error("BLE_UNSUPPORTED");
            return;
        }
        // Adapter and scanner calls can throw SecurityException when a permission is missing; any
        // exception ends in stop and an error code instead of a crash.
        try {
            if (!adapter.isEnabled()) {
                error("BLE_BLUETOOTH_DISABLED");
                return;
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                error("BLE_SCANNER_UNAVAILABLE");
                return;
            }
            expectedAddress = address;
            startedAt = SystemClock.elapsedRealtime();
            detections = 0;
            // Integer.MIN_VALUE lets the first Math.max in inspect take the first RSSI, e.g.
            // max(MIN_VALUE, -71) = -71.
            strongestRssi = Integer.MIN_VALUE;
            lastRssi = Integer.MIN_VALUE;
            sawMokoService = false;
            // Scan callbacks are reposted to the UI thread so all state changes happen on the main
            // thread alongside the timeout.
            callback = new ScanCallback() {
                @Override public void onScanResult(int callbackType, ScanResult result) {
                    activity.runOnUiThread(() -> inspect(result));
                }
                @Override public void onBatchScanResults(List<ScanResult> results) {
                    activity.runOnUiThread(() -> {
                        for (ScanResult result : results) inspect(result);
                    });
                }
                // A failure after the scan already ended is ignored; otherwise the scan is torn
                // down and the platform error code is sent as scan_error.
                @Override public void onScanFailed(int errorCode) {
                    activity.runOnUiThread(() -> {
                        if (!inProgress) return;
                        stop();
                        emit("ble-error", json("code", "BLE_SCAN_FAILED", "scan_error", errorCode));
                    });
                }
            };
            inProgress = true;
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L)
                    .build();
            // A null filter list scans every nearby device; inspect does the address filtering.
            scanner.startScan(null, settings, callback);
            emit("ble-diagnostic-progress", json("state", "scanning", "seconds", 14));
            // After DURATION_MS finish reports whatever was collected; stop removes this runnable
            // if the scan ends first.
            timeout = this::finish;
            handler.postDelayed(timeout, DURATION_MS);
        } catch (SecurityException exception) {
            stop();
            error("BLE_PERMISSION_REQUIRED");
        } catch (RuntimeException exception) {
            stop();
            error("BLE_SCAN_FAILED");
        }
    }

    private void inspect(ScanResult result) {
        if (!inProgress || result == null || result.getDevice() == null) return;
        try {
            String address = result.getDevice().getAddress();
            // Case-insensitive match against the upper-cased expectedAddress; other devices are
            // ignored without being counted.
            if (address == null || !address.equalsIgnoreCase(expectedAddress)) return;
            int rssi = result.getRssi();
            lastRssi = rssi;
            strongestRssi = Math.max(strongestRssi, rssi);
            detections++;
            if (result.getScanRecord() != null
                    && result.getScanRecord().getServiceData(MOKO_SERVICE) != null) {
                sawMokoService = true;
            }
            // Progress is throttled to the first detection and every third one, e.g. detections 1,
            // 3, 6 and 9 emit while 2, 4 and 5 do not.
            if (detections == 1 || detections % 3 == 0) {
                emit("ble-diagnostic-progress", json(
                        "state", "detected",
                        "address", expectedAddress,
                        "rssi", rssi,
                        "detections", detections,
                        "moko_service_seen", sawMokoService
                ));
            }
        } catch (SecurityException exception) {
            stop();
            error("BLE_PERMISSION_REQUIRED");
        }
    }

    private void finish() {
        if (!inProgress) return;
        // Values are copied before stop because stop clears expectedAddress and detections.
        String address = expectedAddress;
        int count = detections;
        int last = lastRssi;
        int strongest = strongestRssi;
        boolean moko = sawMokoService;
        long duration = SystemClock.elapsedRealtime() - startedAt;
        stop();
        // RSSI fields are JSON null when nothing matched, since they would still hold the
        // MIN_VALUE sentinel; duration_ms is measured on the elapsed-realtime clock rather than
        // taken from DURATION_MS.
        emit("ble-diagnostic-result", json(
                "address", address,
                "detected", count > 0,
                "detections", count,
                "last_rssi", count > 0 ? last : JSONObject.NULL,
                "strongest_rssi", count > 0 ? strongest : JSONObject.NULL,
                "moko_service_seen", moko,
                "duration_ms", duration,
                "validation_performed", false
        ));
    }

    /**
     * Callable at any time and more than once: each step is guarded, and the fields are reset so
     * the next start sees no leftover scan state.
     */
    void stop() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        // On Android 12 and later stopScan needs BLUETOOTH_SCAN, so the call is skipped without
        // it; other runtime exceptions are swallowed so the reset below still runs.
        if (scanner != null && callback != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || activity.checkSelfPermission(
                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
            try { scanner.stopScan(callback); } catch (RuntimeException ignored) { }
        }
        scanner = null;
        callback = null;
        pendingAddress = null;
        expectedAddress = null;
        inProgress = false;
        detections = 0;
    }

    /**
     * Fine location is required on every version; Android 12 and later also need BLUETOOTH_SCAN
     * and BLUETOOTH_CONNECT. Coarse location alone does not count.
     */
    private boolean permissionsGranted() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (granted(Manifest.permission.BLUETOOTH_SCAN)
                && granted(Manifest.permission.BLUETOOTH_CONNECT));
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean wasPermissionDenied() {
        return activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean(DENIED_PREFERENCE, false);
    }

    private void persistPermissionDenied(boolean denied) {
        activity.getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putBoolean(DENIED_PREFERENCE, denied)
                .apply();
    }

    private void reportPermissionDenied() {
        error("BLE_PERMISSION_DENIED");
        Toast.makeText(activity, "Déclic TEST : localisation refusée. Active-la "
                + "dans Paramètres > Applications > Déclic TEST > Autorisations.",
                Toast.LENGTH_LONG).show();
    }

    private void error(String code) {
        emit("ble-error", json("code", code));
    }

    private void emit(String type, JSONObject data) {
        emitter.send(type, data);
    }

    /**
     * Arguments alternate key, value, so json("code", "X") builds {"code":"X"}; a JSONException
     * from put is rethrown unchecked so callers need no try.
     */
    private static JSONObject json(Object... fields) {
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index < fields.length; index += 2) {
                value.put((String) fields[index], fields[index + 1]);
            }
        } catch (JSONException exception) {
            throw new IllegalStateException("Unable to encode BLE diagnostic", exception);
        }
        return value;
    }

    interface EventEmitter { void send(String type, JSONObject data); }
}
