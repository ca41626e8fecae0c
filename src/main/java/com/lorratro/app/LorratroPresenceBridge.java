/*
 * Runs one presence capture at a time for JavaScript in the WebView. The page calls
 * capturePresence with a request id, a JSON challenge and a QR string; the bridge checks them on
 * the UI thread, then gathers either a GPS fix through LocationManager or a BLE reading through
 * LorratroBlePointScanner. Results, progress and errors all go back to the page as a
 * 'lorratro-presence-native' CustomEvent via evaluateJavascript. The pending request lives in
 * shared fields, and a generation counter, bumped on start and on every clear, lets late timers
 * and location callbacks recognize an earlier request. The activity must forward permission
 * results to the two permission callbacks and call close when done.
 */
package com.lorratro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LorratroPresenceBridge {
  /**
   * Request codes passed to requestPermissions; the activity must route matching results to
   * onGpsPermissionResult and onBlePermissionResult.
   */
  static final int GPS_PERMISSION_REQUEST = 1054;
  static final int BLE_PERMISSION_REQUEST = 1055;

  private final Activity activity;
  private final WebView webView;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final LocationManager locations;
  private final LorratroBlePointScanner bleScanner;

  private boolean closed;
  /**
   * Incremented by start and by clearPending; closures capture its value and act only while it is
   * unchanged.
   */
  private long generation;
  private long startedNanos;
  /**
   * Measured on the elapsedRealtime clock, which keeps counting through deep sleep and ignores
   * wall-clock changes.
   */
  private long deadlineElapsedMs;
  private float maxGpsAccuracy;
  private long maxGpsAge;
  private String requestId;
  private JSONObject challenge;
  private String qrPayload;
  private Runnable timeout;
  private LocationListener locationListener;

  LorratroPresenceBridge(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    this.locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    bleScanner = new LorratroBlePointScanner(activity, this::onBleEvent, BLE_PERMISSION_REQUEST);
  }

  @JavascriptInterface public String getPackageName() { return BuildConfig.APPLICATION_ID; }
  /**
   * JavascriptInterface methods run on a WebView background thread, so the work is posted to the
   * UI thread, where every state field is read and written.
   */
  @JavascriptInterface public void capturePresence(String id, String challenge, String qr) { activity.runOnUiThread(() -> start(id, challenge, qr)); }
  /**
   * A null id cancels whatever request is pending; otherwise the id must match the current one.
   */
  @JavascriptInterface public void cancelPresence(String id) { activity.runOnUiThread(() -> { if (requestId != null && (id == null || id.equals(requestId))) cancelPending(); }); }

  /**
   * Requires not closed, a debug build, and a current WebView URL accepted by isPackagedAsset;
   * every outgoing message is gated on this.
   */
  private boolean trustedPage() { return !closed && BuildConfig.DEBUG && LorratroWebNavigationPolicy.isPackagedAsset(webView.getUrl()); }
  private boolean current() { return requestId != null && trustedPage() && SystemClock.elapsedRealtime() < deadlineElapsedMs; }
  /**
   * Accepts the 8-4-4-4-12 hex layout in either letter case, without checking version or variant
   * digits.
   */
  private static boolean uuid(String value) { return value != null && value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"); }

  private void start(String id, String rawChallenge, String qr) {
    // Ids that fail the pattern are dropped silently, since there is no usable id to address a
    // reply to.
    if (!trustedPage() || id == null || !id.matches("[A-Za-z0-9_-]{8,80}")) return;
    // A second request is answered under its own id, leaving the pending one untouched.
    if (requestId != null) { emit(id, null, "PRESENCE_BUSY"); return; }
    try {
      // Any exception thrown in this block, including JSON parse errors, lands in the catch below
      // as PRESENCE_CHALLENGE_INVALID.
      if (rawChallenge == null || rawChallenge.length() > 16384) throw new IllegalArgumentException();
      JSONObject value = new JSONObject(rawChallenge);
      String method = value.optString("method", "");
      // request_hash must be exactly 43 URL-safe base64 characters, the unpadded length for 32
      // bytes.
      if (!uuid(value.optString("challenge_id")) || !uuid(value.optString("routine_id")) || !uuid(value.optString("point_id"))
        || !BuildConfig.APPLICATION_ID.equals(value.optString("package_name")) || !value.optString("request_hash").matches("[A-Za-z0-9_-]{43}")
        || !(method.equals("personal_qr_gps") || method.equals("partner_qr_ble") || method.equals("partner_nfc"))) throw new IllegalArgumentException();
      // A missing or non-numeric expires_in_ms reaches boundedTtl as -1.
      long ttl = LorratroPresenceEnvelope.boundedTtl(value.optLong("expires_in_ms", -1));
      if (qr == null || qr.length() < 1 || qr.length() > 4096) throw new IllegalArgumentException();
      // partner_nfc passes validation but is answered before any state is set, so nothing needs
      // clearing.
      if (method.equals("partner_nfc")) { emit(id, null, "NFC_SECURE_NOT_CONFIGURED"); return; }
      JSONObject policy = value.optJSONObject("policy");
      if (policy == null) throw new IllegalArgumentException();
      // From here requestId is set, so failures must go through fail, which clears state; the
      // catch checks requestId to choose between fail and emit.
      requestId = id; challenge = value; qrPayload = qr; startedNanos = SystemClock.elapsedRealtimeNanos(); deadlineElapsedMs = SystemClock.elapsedRealtime() + ttl;
      long activeGeneration = ++generation;
      // The generation check stops a late timer from failing a newer request. The reported code
      // depends on whether the TTL has run out: with a 30 s TTL on BLE, the 18 s timer fires first
      // and reports PRESENCE_CAPTURE_TIMEOUT.
      timeout = () -> { if (generation == activeGeneration && requestId != null) fail(SystemClock.elapsedRealtime() >= deadlineElapsedMs ? "PRESENCE_CHALLENGE_EXPIRED" : "PRESENCE_CAPTURE_TIMEOUT"); };
      // GPS gets up to 60 s and BLE 18 s, each capped by the TTL; a TTL of 10000 gives 10 s for
      // either.
      handler.postDelayed(timeout, Math.min(ttl, method.equals("personal_qr_gps") ? 60000L : 18000L));
      if (method.equals("personal_qr_gps")) {
        // Defaults are 15 m and 15000 ms, and values above these caps are rejected rather than
        // clamped, so 20 m fails.
        maxGpsAccuracy = (float) policy.optDouble("gps_max_accuracy_m", 15);
        maxGpsAge = policy.optLong("gps_max_age_ms", 15000L);
        if (Float.isNaN(maxGpsAccuracy) || Float.isInfinite(maxGpsAccuracy) || maxGpsAccuracy <= 0 || maxGpsAccuracy > 15 || maxGpsAge < 1 || maxGpsAge > 15000) { fail("PRESENCE_CHALLENGE_INVALID"); return; }
        requestGps();
      } else {
        // The default of 0 lies outside -60..-20, so a missing threshold is rejected.
        int threshold = policy.optInt("ble_min_rssi_dbm", 0);
        if (threshold < -60 || threshold > -20) { fail("PRESENCE_CHALLENGE_INVALID"); return; }
        // The scanner answers later through onBleEvent, tagging each event with this request id.
        bleScanner.start(policy.optString("ble_identifier"), id, threshold);
      }
    } catch (Exception ignored) { if (requestId != null) fail("PRESENCE_CHALLENGE_INVALID"); else emit(id, null, "PRESENCE_CHALLENGE_INVALID"); }
  }

  private boolean gpsPermissionGranted() { return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
  private void requestGps() {
    if (!current()) { fail("PRESENCE_CHALLENGE_EXPIRED"); return; }
    // Asks for fine and coarse, but only fine is checked afterwards, so a coarse-only grant ends
    // with GPS_PRECISE_PERMISSION_REQUIRED.
    if (!gpsPermissionGranted()) { activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, GPS_PERMISSION_REQUEST); return; }
    beginGps();
  }
  /**
   * No deadline check here; beginGps performs it.
   */
  void onGpsPermissionResult() { if (requestId == null) return; if (!gpsPermissionGranted()) fail("GPS_PRECISE_PERMISSION_REQUIRED"); else beginGps(); }
  /**
   * A result arriving after expiry clears the request and reports PRESENCE_CANCELLED.
   */
  void onBlePermissionResult() { if (current()) bleScanner.onPermissionResult(); else cancelPending(); }

  private void beginGps() {
    if (!current()) { fail("PRESENCE_CHALLENGE_EXPIRED"); return; }
    if (locations == null) { fail("GPS_PROVIDER_UNAVAILABLE"); return; }
    long activeGeneration = generation;
    // The listener captures the generation, so fixes arriving after clearPending or a newer start
    // are ignored.
    locationListener = new LocationListener() { public void onLocationChanged(Location location) { if (generation == activeGeneration) observeGps(location); } public void onStatusChanged(String provider, int status, Bundle extras) {} public void onProviderEnabled(String provider) {} public void onProviderDisabled(String provider) {} };
    boolean requested = false;
    try {
      // Every enabled provider in the list is registered with zero minimum time and distance, and
      // network fixes face the same acceptance test as GPS fixes.
      for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) if (locations.isProviderEnabled(provider)) { locations.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper()); requested = true; }
      if (!requested) { fail("GPS_PROVIDER_UNAVAILABLE"); return; }
      progress("GPS_SEARCHING", null);
    } catch (SecurityException ignored) { fail("GPS_PRECISE_PERMISSION_REQUIRED"); } catch (RuntimeException ignored) { fail("GPS_PROVIDER_UNAVAILABLE"); }
  }

  private void observeGps(Location location) {
    if (!current()) { fail("PRESENCE_CHALLENGE_EXPIRED"); return; }
    // Fixes without accuracy are skipped silently while the listener waits for the next one.
    if (location == null || !location.hasAccuracy()) return;
    // Uses isMock on API 31 and later and the older flag before; a single mock fix ends the
    // request.
    boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    if (mock) { fail("GPS_UNTRUSTED"); return; }
    long now = SystemClock.elapsedRealtimeNanos();
    // A rejected fix only reports progress with its accuracy; the listener keeps running until a
    // fix passes or the timer fires.
    if (!LorratroPresenceEnvelope.usableGps(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getElapsedRealtimeNanos(), startedNanos, now, false, maxGpsAccuracy, maxGpsAge)) { progress("GPS_ACCURACY_PENDING", location.getAccuracy()); return; }
    // TreeMap keeps the keys in sorted order for the canonical form.
    Map<String, Object> gps = new TreeMap<>();
    gps.put("latitude", location.getLatitude()); gps.put("longitude", location.getLongitude()); gps.put("accuracy_m", location.getAccuracy());
    // Nanoseconds become whole milliseconds; a 2,500,000,000 ns gap gives 2500.
    gps.put("age_ms", (now - location.getElapsedRealtimeNanos()) / 1000000L); gps.put("is_mock", false); gps.put("provider", location.getProvider() == null ? "unknown" : location.getProvider());
    finish(gps, null);
  }

  private void onBleEvent(String type, JSONObject event) {
    // Events for other or earlier requests are dropped before the expiry check, so they cannot
    // fail the current one.
    if (requestId == null || !requestId.equals(event.optString("request_id"))) return;
    if (!current()) { fail("PRESENCE_CHALLENGE_EXPIRED"); return; }
    if (type.equals("ble-point-error")) { fail(event.optString("code", "BLE_SCAN_FAILED")); return; }
    // -127 stands in when the scanner event has no rssi.
    if (type.equals("ble-point-progress")) { progress("BLE_SEARCHING", event.optInt("rssi", -127)); return; }
    if (!type.equals("ble-point-result")) return;
    Map<String, Object> ble = new TreeMap<>();
    ble.put("identifier", event.optString("identifier")); ble.put("rssi_dbm", event.optInt("rssi", -127)); ble.put("age_ms", event.optLong("age_ms", -1));
    ble.put("observations", event.optInt("observations", 0)); ble.put("moko_service_seen", event.optBoolean("moko_service_seen", false)); ble.put("cryptographic_proof", false);
    finish(null, ble);
  }

  private void finish(Map<String, Object> gps, Map<String, Object> ble) {
    // Checked again because a reading can arrive right at the deadline.
    if (!current()) { fail("PRESENCE_CHALLENGE_EXPIRED"); return; }
    try {
      Map<String, Object> capture = new TreeMap<>(); capture.put("schema", "lorratro-presence-v1");
      // getString throws if a key is missing, which the catch reports as PRESENCE_CAPTURE_INVALID.
      for (String key : new String[]{"challenge_id", "request_hash", "routine_id", "point_id", "method"}) capture.put(key, challenge.getString(key));
      capture.put("package_name", BuildConfig.APPLICATION_ID); capture.put("version_code", BuildConfig.VERSION_CODE); capture.put("qr_payload", qrPayload);
      // capture_elapsed_ms is time since boot, not wall-clock time.
      capture.put("qr_source", "webview_input"); capture.put("capture_elapsed_ms", SystemClock.elapsedRealtime()); capture.put("capture_duration_ms", (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1000000L);
      capture.put("gps", gps); capture.put("ble", ble); capture.put("nfc", null);
      String canonical = LorratroPresenceEnvelope.canonical(capture);
      // The cap counts UTF-8 bytes, so multi-byte QR text reaches it sooner than its character
      // count suggests.
      if (canonical.getBytes(StandardCharsets.UTF_8).length > 16384) { fail("PRESENCE_CAPTURE_INVALID"); return; }
      JSONObject result = new JSONObject(); result.put("capture_json", canonical); result.put("capture_hash", LorratroPresenceEnvelope.hash(canonical));
      result.put("package_name", BuildConfig.APPLICATION_ID); result.put("physical_presence_verified", false); result.put("native_provenance_verified", false); result.put("points_awarded", 0);
      // The id is saved before clearPending nulls requestId; clearing first stops the listener and
      // scanner before the page sees the result.
      String id = requestId; clearPending(); emit(id, result, null);
    } catch (Exception ignored) { fail("PRESENCE_CAPTURE_INVALID"); }
  }

  private void progress(String state, Number observation) {
    // Progress after expiry is dropped without an event.
    if (!current()) return;
    try {
      JSONObject detail = new JSONObject(); detail.put("request_id", requestId); detail.put("diagnostic_only", true); detail.put("progress", state);
      if (observation != null) detail.put("observation", observation);
      deliver(detail);
    } catch (JSONException ignored) {}
  }

  private void emit(String id, JSONObject data, String error) {
    // Takes the id as a parameter so it can answer requests that never became pending.
    if (!trustedPage()) return;
    try { JSONObject detail = new JSONObject(); detail.put("request_id", id); detail.put("diagnostic_only", true); if (error != null) detail.put("error", error); else detail.put("data", data); deliver(detail); } catch (JSONException ignored) {}
  }

  // Line and paragraph separators are escaped so the JSON stays a valid JavaScript literal.
  private void deliver(JSONObject detail) {
    if (!trustedPage()) return;
    // The script's return value is discarded through the null callback.
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('lorratro-presence-native',{detail:" + detail.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "}));", null);
  }

  /**
   * With nothing pending, clearPending still runs but no event is sent.
   */
  private void fail(String code) { String id = requestId; clearPending(); if (id != null) emit(id, null, code); }
  private void clearPending() {
    // Bumping generation invalidates outstanding timer and listener closures even if removing them
    // fails.
    if (timeout != null) handler.removeCallbacks(timeout); timeout = null; requestId = null; challenge = null; qrPayload = null; generation++;
    // Removal errors are ignored so cleanup still reaches the scanner.
    if (locationListener != null && locations != null) try { locations.removeUpdates(locationListener); } catch (RuntimeException ignored) {} locationListener = null;
    bleScanner.close();
  }
  void cancelPending() { if (requestId != null) fail("PRESENCE_CANCELLED"); }
  /**
   * closed is set last so the cancellation event can still pass trustedPage; the scanner is closed
   * again for the case where nothing was pending.
   */
  void close() { cancelPending(); bleScanner.close(); closed = true; }
}
