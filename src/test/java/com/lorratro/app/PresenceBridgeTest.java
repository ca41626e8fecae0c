/*
 * Drives LorratroPresenceBridge.capturePresence under Robolectric with a JSON challenge, a QR
 * payload and either a GPS fix or BLE readings. Each outcome is read from the last
 * lorratro-presence-native event, which carries a progress state, an error code, or data holding
 * capture_json and its hash. Permission prompts are answered through answerPermissions with the
 * bridge's request codes, and a second capture is refused while one is pending. The static helpers
 * of LorratroPresenceEnvelope are tested directly: TTL bounds, the window a GPS fix must fall in,
 * and the canonical JSON form.
 */
package com.lorratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.location.LocationManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class PresenceBridgeTest extends AppTest {
    private static final String ID = "capture-0001";
    private LorratroPresenceBridge presence;

    /**
     * Builds a challenge with fixed ids, the test package name and a 43-character request_hash,
     * where only method and policy vary. expires_in_ms is 120 seconds, which is positive and below
     * the 300-second cap that boundedTtl applies.
     */
    private String challenge(String method, JSONObject policy) throws Exception {
        return new JSONObject().put("challenge_id", "11111111-1111-4111-8111-111111111111")
            .put("routine_id", "22222222-2222-4222-8222-222222222222").put("point_id", "33333333-3333-4333-8333-333333333333")
            .put("package_name", "com.lorratro.app.test").put("request_hash", "h".repeat(43)).put("method", method)
            .put("expires_in_ms", 120_000).put("policy", policy).toString();
    }

    private String gpsChallenge() throws Exception {
        // This policy accepts fixes of at most 15 m accuracy that are no older than 15 s.
        return challenge("personal_qr_gps", new JSONObject().put("gps_max_accuracy_m", 15).put("gps_max_age_ms", 15_000));
    }

    private JSONObject detail() throws Exception { return last("lorratro-presence-native"); }

    private void open() {
        start();
        presence = bridge("LorratroPresence");
    }

    @Test
    public void gpsCaptureHoldsTheChallengeTheQrPayloadAndTheFix() throws Exception {
        deny(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = locations();
        open();
        presence.capturePresence(ID, gpsChallenge(), "QR-PAYLOAD");
        // With fine location denied, answering the prompt ends the capture with
        // GPS_PRECISE_PERMISSION_REQUIRED.
        answerPermissions(LorratroPresenceBridge.GPS_PERMISSION_REQUEST);
        assertEquals("GPS_PRECISE_PERMISSION_REQUIRED", detail().getString("error"));

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        presence.capturePresence(ID, gpsChallenge(), "QR-PAYLOAD");
        assertEquals("GPS_SEARCHING", detail().getString("progress"));
        // The clock is advanced so that the fix is timed after the capture started, because
        // usableGps rejects fixes taken before the start.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8f));
        idle();
        JSONObject data = detail().getJSONObject("data");
        String captured = data.getString("capture_json");
        JSONObject capture = new JSONObject(captured);
        assertEquals("personal_qr_gps", capture.getString("method"));
        assertEquals("11111111-1111-4111-8111-111111111111", capture.getString("challenge_id"));
        assertEquals("QR-PAYLOAD", capture.getString("qr_payload"));
        // The 8 m fix lies within the 15 m limit and is stored with its coordinates, while ble
        // stays null for a GPS method.
        assertEquals(8, capture.getJSONObject("gps").getInt("accuracy_m"));
        assertEquals(48.8566, capture.getJSONObject("gps").getDouble("latitude"), 1e-9);
        assertTrue(capture.isNull("ble"));
        // capture_hash must equal the unpadded URL-safe Base64 of SHA-256 over the UTF-8 bytes of
        // capture_json exactly as it was emitted.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(captured.getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), data.getString("capture_hash"));

        presence.capturePresence("capture-0002", gpsChallenge(), "QR-PAYLOAD");
        Location mock = fix(LocationManager.GPS_PROVIDER, 8f);
        // A fix flagged as mock is refused with GPS_UNTRUSTED even though its other values are
        // good.
        mock.setMock(true);
        shadowOf(locations).simulateLocation(mock);
        idle();
        assertEquals("GPS_UNTRUSTED", detail().getString("error"));
    }

    @Test
    public void bleCaptureCompletesFromAStrongReadingOfThePolicysIdentifier() throws Exception {
        deny(BLE);
        BluetoothAdapter adapter = bluetooth();
        open();
        // This policy requires the given address at -60 dBm or stronger.
        presence.capturePresence(ID, challenge("partner_qr_ble",
            new JSONObject().put("ble_identifier", ADDRESS).put("ble_min_rssi_dbm", -60)), "QR-PARTNER");
        grant(BLE);
        answerPermissions(LorratroPresenceBridge.BLE_PERMISSION_REQUEST);
        // A reading of -72 is below the floor, so the capture keeps searching. The later -52
        // reading completes it, and the observation count of 2 includes the weak reading.
        seen(adapter, ADDRESS, -72);
        assertEquals("BLE_SEARCHING", detail().getString("progress"));
        seen(adapter, ADDRESS, -52);
        JSONObject ble = new JSONObject(detail().getJSONObject("data").getString("capture_json")).getJSONObject("ble");
        assertEquals(ADDRESS, ble.getString("identifier"));
        assertEquals(-52, ble.getInt("rssi_dbm"));
        assertEquals(2, ble.getInt("observations"));
    }

    @Test
    public void badChallengesAndCancellationAreReportedToTheRequest() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        // The partner_nfc method reports NFC_SECURE_NOT_CONFIGURED. A challenge without
        // expires_in_ms and a BLE policy with a -90 dBm floor are both rejected as
        // PRESENCE_CHALLENGE_INVALID.
        presence.capturePresence(ID, challenge("partner_nfc", new JSONObject()), "QR");
        assertEquals("NFC_SECURE_NOT_CONFIGURED", detail().getString("error"));
        JSONObject noExpiry = new JSONObject(gpsChallenge());
        noExpiry.remove("expires_in_ms");
        presence.capturePresence(ID, noExpiry.toString(), "QR");
        assertEquals("PRESENCE_CHALLENGE_INVALID", detail().getString("error"));
        presence.capturePresence(ID, challenge("partner_qr_ble", new JSONObject().put("ble_identifier", ADDRESS).put("ble_min_rssi_dbm", -90)), "QR");
        assertEquals("PRESENCE_CHALLENGE_INVALID", detail().getString("error"));

        presence.capturePresence(ID, gpsChallenge(), "QR");
        // A second capture while the first is pending gets PRESENCE_BUSY, and the first can still
        // be cancelled by its own id, which the cancellation event echoes.
        presence.capturePresence("capture-0002", gpsChallenge(), "QR");
        assertEquals("PRESENCE_BUSY", detail().getString("error"));
        presence.cancelPresence(ID);
        assertEquals("PRESENCE_CANCELLED", detail().getString("error"));
        assertEquals(ID, detail().getString("request_id"));
    }

    @Test
    public void theEnvelopeBoundsTheChallengeAndTheFixWindow() {
        // Zero and negative TTLs throw, 90000 passes unchanged, and larger values are clamped to
        // 300000 ms.
        assertThrows(IllegalArgumentException.class, () -> LorratroPresenceEnvelope.boundedTtl(-1));
        assertThrows(IllegalArgumentException.class, () -> LorratroPresenceEnvelope.boundedTtl(0));
        assertEquals(90_000L, LorratroPresenceEnvelope.boundedTtl(90_000));
        assertEquals(300_000L, LorratroPresenceEnvelope.boundedTtl(3_600_000));

        // Times are in nanoseconds, with ms as one millisecond, so start is 1 s and now is 20 s. A
        // fix exactly 15000 ms old with accuracy exactly 15 m passes, which shows that both limits
        // are inclusive.
        long ms = 1_000_000L, start = 1_000 * ms, now = 20_000 * ms;
        assertTrue(LorratroPresenceEnvelope.usableGps(48.8, 2.3, 15f, now - 15_000 * ms, start, now, false, 15f, 15_000));
        // Each remaining call breaks one rule: the fix is 1 ms too old, before the start even with
        // a 60 s allowance, or after now. Other calls use accuracy above the limit, zero or NaN
        // accuracy, latitude beyond 90, NaN longitude, or the mock flag.
        assertFalse(LorratroPresenceEnvelope.usableGps(48.8, 2.3, 8f, now - 15_001 * ms, start, now, false, 15f, 15_000));
        assertFalse(LorratroPresenceEnvelope.usableGps(48.8, 2.3, 8f, start - 1, start, now, false, 15f, 60_000));
        assertFalse(LorratroPresenceEnvelope.usableGps(48.8, 2.3, 8f, now + 1, start, now, false, 15f, 15_000));
        assertFalse(LorratroPresenceEnvelope.usableGps(48.8, 2.3, 15.5f, now, start, now, false, 15f, 15_000));
        assertFalse(LorratroPresenceEnvelope.usableGps(48.8, 2.3, 0f, now, start, now, false, 15f, 15_000));
        assertFalse(LorratroPresenceEnvelope.usableGps(48.8, 2.3, Float.NaN, now, start, now, false, 15f, 15_000));
        assertFalse(LorratroPresenceEnvelope.usableGps(90.5, 2.3, 8f, now, start, now, false, 15f, 15_000));
        assertFalse(LorratroPresenceEnvelope.usableGps(48.8, Double.NaN, 8f, now, start, now, false, 15f, 15_000));
        assertFalse(LorratroPresenceEnvelope.usableGps(48.8, 2.3, 8f, now, start, now, true, 15f, 15_000));
    }

    @Test
    public void theCanonicalFormFollowsTheMapsOrderWithNullsAndNoWhiteSpace() throws Exception {
        // A TreeMap sorts its keys, so the expected string lists ble, gps, schema and version_code
        // in that order. canonical writes null as null, escapes quotes and inserts no whitespace.
        Map<String, Object> gps = new TreeMap<>();
        gps.put("latitude", 48.5);
        gps.put("is_mock", false);
        Map<String, Object> capture = new TreeMap<>();
        capture.put("schema", "v1 \"quoted\"");
        capture.put("gps", gps);
        capture.put("ble", null);
        capture.put("version_code", 10910);
        assertEquals("{\"ble\":null,\"gps\":{\"is_mock\":false,\"latitude\":48.5},\"schema\":\"v1 \\\"quoted\\\"\",\"version_code\":10910}",
            LorratroPresenceEnvelope.canonical(capture));
    }
}
