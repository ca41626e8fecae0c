/*
 * Exercises LorratroProximityBridge under Robolectric with NFC and BLE features forced on. It
 * covers NFC reader mode and NDEF URL reading, fresh location requests with permission prompts and
 * provider fallback, BLE point scans and validation against an RSSI floor, and a BLE diagnostic
 * limited to debuggable builds. Every bridge call reports through lorratro-native events, read
 * back as a type and a data object, and permission prompts are answered through answerPermissions
 * with each scanner's request code. LorratroBleObservation.usable is checked directly for address
 * matching, the timestamp window and the RSSI range.
 */
package com.lorratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;

public class ProximityBridgeTest extends AppTest {
    private LorratroProximityBridge proximity;

    /**
     * The hardware flags are set before each test so that the activity started later sees NFC and
     * BLE support.
     */
    @Before
    public void hardware() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private void open() {
        start();
        proximity = bridge("LorratroProximity");
    }

    private JSONObject lastNative() throws Exception { return last("lorratro-native"); }

    private String lastType() throws Exception { return lastNative().getString("type"); }

    private JSONObject lastData() throws Exception { return lastNative().getJSONObject("data"); }

    @Test
    public void nfcReadGivesThePointsUrlAndLeavesReaderMode() throws Exception {
        open();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        proximity.nfcStatus();
        // nfcStatus reports support and enabled state as an object with exactly these two keys.
        assertEquals("{\"supported\":true,\"enabled\":true}", lastData().toString());
        proximity.startNfcRead();
        assertEquals("nfc-ready", lastType());
        assertTrue(shadowOf(adapter).isInReaderMode());

        // A URI on a foreign host is reported as NFC_UNRECOGNIZED_TAG, and reader mode stays on
        // for another tap.
        shadowOf(adapter).dispatchTagDiscovered(PlayedNdefTag.holding(new NdefMessage(NdefRecord.createUri("https://other.example/p/42"))));
        assertEquals("NFC_UNRECOGNIZED_TAG", lastData().getString("code"));
        assertTrue(shadowOf(adapter).isInReaderMode());

        // The URL is found even though it follows a text record, so the reader looks past the
        // first record. A successful read turns reader mode off.
        shadowOf(adapter).dispatchTagDiscovered(PlayedNdefTag.holding(new NdefMessage(
            NdefRecord.createTextRecord("fr", "point"), NdefRecord.createUri("https://points.example/p/42"))));
        assertEquals("nfc-ndef", lastType());
        assertEquals("https://points.example/p/42", lastData().getString("ndef_url"));
        assertFalse(shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void freshLocationAsksForPreciseLocationThenReportsAGpsFix() throws Exception {
        deny(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        proximity.requestFreshGps();
        // With both location permissions denied, requestFreshGps prompts with
        // PRECISE_PERMISSION_REQUEST, and a denied answer gives GPS_PRECISE_PERMISSION_REQUIRED.
        assertEquals(LorratroProximityBridge.PRECISE_PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(LorratroProximityBridge.PRECISE_PERMISSION_REQUEST);
        assertEquals("GPS_PRECISE_PERMISSION_REQUIRED", lastData().getString("code"));

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = locations();
        // Answering the same request code after granting resumes the request, which reports the
        // searching phase.
        answerPermissions(LorratroProximityBridge.PRECISE_PERMISSION_REQUEST);
        assertEquals("searching", lastData().getString("phase"));
        idle();
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10f));
        idle();
        assertEquals("gps-location", lastType());
        assertEquals(48.8566, lastData().getDouble("gps_lat"), 1e-9);
        assertEquals(2.3522, lastData().getDouble("gps_lon"), 1e-9);
        assertEquals("gps", lastData().getString("gps_provider"));
        // A completed fix unregisters every location listener.
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aNetworkFixOnlyBecomesTheBestCandidateAndAFusedFixReachesTheSameSink() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = locations();
        open();
        proximity.requestFreshGps();
        idle();
        // A 14 m network fix is reported as position_observed but does not complete the request.
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 14f));
        idle();
        assertEquals("position_observed", lastData().getString("phase"));
        // After 60 seconds without a better fix, the request ends with GPS_ACCURACY_TOO_LOW.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("GPS_ACCURACY_TOO_LOW", lastData().getString("code"));
        // The event just before the final error is accuracy_insufficient, and it carries the best
        // accuracy seen, 14 m.
        JSONObject insufficient = events("lorratro-native").get(events("lorratro-native").size() - 2).getJSONObject("data");
        assertEquals("accuracy_insufficient", insufficient.getString("phase"));
        assertEquals(14, insufficient.getInt("gps_accuracy_m"));

        proximity.requestFreshGps();
        idle();
        // A 9 m fix from the fused provider completes a new request through the same gps-location
        // event and names its provider as fused.
        shadowOf(locations).simulateLocation(fix(LocationManager.FUSED_PROVIDER, 9f));
        idle();
        assertEquals("gps-location", lastType());
        assertEquals("fused", lastData().getString("gps_provider"));
    }

    @Test
    public void blePointReadReportsAStrongEnoughReading() throws Exception {
        deny(BLE);
        BluetoothAdapter adapter = bluetooth();
        open();
        // The floor here is -70. The -80 reading is reported as weak, and the other address at -40
        // is ignored. The -66 reading completes the scan with 2 observations, which counts only
        // readings of the target address.
        proximity.startBleForPoint(ADDRESS, "point-0001", -70);
        assertEquals(LorratroBlePointScanner.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(BLE);
        answerPermissions(LorratroBlePointScanner.PERMISSION_REQUEST);
        assertEquals("scanning", lastData().getString("state"));
        seen(adapter, ADDRESS, -80);
        assertEquals("weak", lastData().getString("state"));
        seen(adapter, "11:22:33:44:55:66", -40);
        seen(adapter, ADDRESS, -66);
        assertEquals("ble-point-result", lastType());
        assertEquals("point-0001", lastData().getString("request_id"));
        assertEquals(-66, lastData().getInt("rssi"));
        assertEquals(2, lastData().getInt("observations"));
        // Completing the scan unregisters its scan callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // A five-byte address gives BLE_ADDRESS_INVALID, and a floor of -10 gives
        // BLE_THRESHOLD_INVALID.
        proximity.startBleForPoint("AA:BB:CC:DD:EE", "point-0002", -70);
        assertEquals("BLE_ADDRESS_INVALID", lastData().getString("code"));
        proximity.startBleForPoint(ADDRESS, "point-0003", -10);
        assertEquals("BLE_THRESHOLD_INVALID", lastData().getString("code"));

        // Validation raises the floor to -60 and needs three strong readings in a row.
        proximity.startBleValidationForPoint(ADDRESS, "point-0004", -80);
        // -55 and -58 clear the raised floor, but -65 breaks the run, so the state is weak. The
        // next three readings all clear -60 and complete the scan. The reported rssi, -59, is the
        // weakest of those three, and all three are returned in order.
        seen(adapter, ADDRESS, -55);
        seen(adapter, ADDRESS, -58);
        seen(adapter, ADDRESS, -65);
        assertEquals("weak", lastData().getString("state"));
        seen(adapter, ADDRESS, -50);
        seen(adapter, ADDRESS, -59);
        seen(adapter, ADDRESS, -57);
        assertEquals("ble-point-result", lastType());
        assertEquals(-59, lastData().getInt("rssi"));
        assertEquals("[-50,-59,-57]", lastData().getJSONArray("samples").toString());

        proximity.startBleForPoint(ADDRESS, "point-0005", -70);
        // Stopping a pending scan reports BLE_SCAN_CANCELLED with that scan's request id.
        proximity.stopBleForPoint("point-0005");
        assertEquals("BLE_SCAN_CANCELLED", lastData().getString("code"));
        assertEquals("point-0005", lastData().getString("request_id"));
    }

    @Test
    public void bleDiagnosticCountsTheAddressForFourteenSecondsInADebuggableBuildOnly() throws Exception {
        grant(BLE);
        BluetoothAdapter adapter = bluetooth();
        open();
        // The address is accepted with a leading space and lower-case letters, and the result
        // reports it in the form of ADDRESS.
        proximity.startBleDiagnostic(" aa:bb:cc:dd:ee:ff");
        assertEquals("ble-diagnostic-progress", lastType());
        seen(adapter, ADDRESS, -71);
        seen(adapter, "11:22:33:44:55:66", -40);
        seen(adapter, ADDRESS, -64);
        // After 14 seconds the result counts only the two readings from the target address:
        // strongest -64 and last -64, while the -40 reading from the other address is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("ble-diagnostic-result", lastType());
        assertEquals(2, lastData().getInt("detections"));
        assertEquals(-64, lastData().getInt("strongest_rssi"));
        assertEquals(-64, lastData().getInt("last_rssi"));
        assertEquals(ADDRESS, lastData().getString("address"));

        // Clearing FLAG_DEBUGGABLE makes the diagnostic refuse to start, with BLE_DEBUG_ONLY.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        proximity.startBleDiagnostic(ADDRESS);
        assertEquals("BLE_DEBUG_ONLY", lastData().getString("code"));
    }

    @Test
    public void aBleDenialStoredByOneScannerStopsThePromptsOfBothUntilGranted() throws Exception {
        deny(BLE);
        bluetooth();
        open();
        proximity.startBleDiagnostic(ADDRESS);
        assertEquals(LorratroBleDiagnostic.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(LorratroBleDiagnostic.PERMISSION_REQUEST);
        assertEquals("BLE_PERMISSION_DENIED", lastData().getString("code"));

        // The denial stored by the diagnostic makes startBleForPoint fail with
        // BLE_PERMISSION_DENIED without a new prompt, since the last requested code is still the
        // diagnostic's.
        proximity.startBleForPoint(ADDRESS, "point-0001", -70);
        assertEquals("BLE_PERMISSION_DENIED", lastData().getString("code"));
        assertEquals(LorratroBleDiagnostic.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant(BLE);
        proximity.startBleForPoint(ADDRESS, "point-0002", -70);
        assertEquals("scanning", lastData().getString("state"));
        proximity.stopBleForPoint("point-0002");
        // Once permission is granted the scan runs. After a new denial the diagnostic prompts
        // again, which shows that the grant cleared the stored denial.
        deny(BLE);
        proximity.startBleDiagnostic(ADDRESS);
        assertEquals(LorratroBleDiagnostic.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void bleObservationsMustMatchFitTheWindowAndCarryARealRssi() {
        // Times are in nanoseconds: with start at 10 s and the reading at 12 s, now at 16.9 s
        // passes and 17.1 s fails. Address matching ignores case.
        long second = 1_000_000_000L;
        assertTrue(LorratroBleObservation.usable(ADDRESS, "aa:bb:cc:dd:ee:ff", 10 * second, 12 * second, 16_900_000_000L, -60));
        assertFalse(LorratroBleObservation.usable(ADDRESS, ADDRESS, 10 * second, 12 * second, 17_100_000_000L, -60));
        // The reading must fall between start and now. RSSI is accepted from -127 to -1, so -128
        // and 0 fail, as do a different address and null addresses.
        assertFalse(LorratroBleObservation.usable(ADDRESS, ADDRESS, 10 * second, 9 * second, 12 * second, -60));
        assertFalse(LorratroBleObservation.usable(ADDRESS, ADDRESS, 10 * second, 13 * second, 12 * second, -60));
        assertTrue(LorratroBleObservation.usable(ADDRESS, ADDRESS, 10 * second, 12 * second, 12 * second, -127));
        assertTrue(LorratroBleObservation.usable(ADDRESS, ADDRESS, 10 * second, 12 * second, 12 * second, -1));
        assertFalse(LorratroBleObservation.usable(ADDRESS, ADDRESS, 10 * second, 12 * second, 12 * second, -128));
        assertFalse(LorratroBleObservation.usable(ADDRESS, ADDRESS, 10 * second, 12 * second, 12 * second, 0));
        assertFalse(LorratroBleObservation.usable(ADDRESS, "11:22:33:44:55:66", 10 * second, 12 * second, 12 * second, -60));
        assertFalse(LorratroBleObservation.usable(null, null, 10 * second, 12 * second, 12 * second, -60));
    }
}
