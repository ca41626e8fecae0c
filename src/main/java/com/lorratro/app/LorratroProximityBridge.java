/*
 * Exposes NFC, BLE and location capture to JavaScript in the WebView and reports every outcome
 * back as a 'lorratro-native' CustomEvent whose detail is {type, data}. JavaScript entry points move
 * onto the UI thread before they touch adapters or scanners. The two BLE helpers share emit as
 * their reporting callback, and the bridge stops one before starting the other. A location read
 * runs as one session: platform GPS and network listeners and an optional fused client all feed
 * receiveGpsFix, which keeps the most accurate recent fix and ends early once accuracy is good
 * enough; otherwise a 60 s timeout ends it. cleanupGps is the single teardown that every exit
 * path, including close, goes through.
 */
package com.lorratro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class LorratroProximityBridge {
  /**
   * Package-visible so the activity can recognise the permission result of the request made in
   * requestFreshGps.
   */
  static final int PRECISE_PERMISSION_REQUEST = 1051;
  private static final long GPS_SEARCH_TIMEOUT_MS = 60_000L;
  /**
   * Fixes older than this, or more than 5 s in the future, are dropped in receiveGpsFix.
   */
  private static final long GPS_MAX_FIX_AGE_MS = 15_000L;
  /**
   * Accuracy radius at or below which a fix ends the search at once; network-provider fixes use
   * the tighter NETWORK_GOOD_M, and every other provider, fused included, uses this one.
   */
  private static final float GPS_PRECISE_GOOD_M = 15f;
  private static final float NETWORK_GOOD_M = 12f;

  private final Activity activity;
  private final WebView webView;
  private final NfcAdapter nfc;
  private final LocationManager locations;
  private final LorratroBleDiagnostic bleDiagnostic;
  private final LorratroBlePointScanner blePointScanner;
  /**
   * Main-looper handler for the search timeout; location callbacks are also delivered on the main
   * looper, so the timeout and the fixes are handled one at a time.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocationListener locationListener;
  private LocationCallback fusedLocationCallback;
  private FusedLocationProviderClient fusedLocationClient;
  private Runnable gpsTimeout;
  /**
   * Smallest-accuracy fix accepted in the current session; it is only reported, as progress, when
   * the timeout ends the search.
   */
  private Location bestCandidate;
  /**
   * True from provider registration in readFreshGps until cleanupGps; callbacks that arrive
   * outside that window are ignored.
   */
  private boolean gpsInFlight = false;

  LorratroProximityBridge(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    this.nfc = NfcAdapter.getDefaultAdapter(activity);
    this.locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    this.bleDiagnostic = new LorratroBleDiagnostic(activity, this::emit);
    this.blePointScanner = new LorratroBlePointScanner(activity, this::emit);
  }

  /**
   * Arguments alternate key, value, so an odd count throws on the missing value and each key must
   * be a String; for example payload("code", "X") gives {"code":"X"}.
   */
  private static JSONObject payload(Object... values) {
    JSONObject out = new JSONObject();
    try {
      for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
      return out;
    } catch (JSONException cause) {
      throw new IllegalStateException("Unable to encode native proximity event", cause);
    }
  }

  /**
   * The serialized JSON is spliced into the script as an object literal, which is valid JavaScript
   * because JSONObject escapes its strings. Posting to the UI thread lets this be called from any
   * thread. For example emit("nfc-ready", {}) dispatches detail {"type":"nfc-ready","data":{}}.
   */
  private void emit(String type, JSONObject data) {
    String detail = payload("type", type, "data", data).toString();
    activity.runOnUiThread(() -> webView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('lorratro-native',{detail:" + detail + "}));", null));
  }

  /**
   * Error events use type channel + "-error"; error("gps", "GPS_NO_FIX") sends type "gps-error"
   * with data {"code":"GPS_NO_FIX"}.
   */
  private void error(String channel, String code) { emit(channel + "-error", payload("code", code)); }

  @JavascriptInterface
  public void startBleDiagnostic(String expectedAddress) {
    // The debug gate is checked on the calling thread before anything is scheduled, and the point
    // scanner is closed first so the two BLE scans never overlap.
    if (!isTestBuild()) { error("ble", "BLE_DEBUG_ONLY"); return; }
    activity.runOnUiThread(() -> {
      blePointScanner.close();
      bleDiagnostic.start(expectedAddress);
    });
  }

  @JavascriptInterface
  public void stopBleDiagnostic() {
    activity.runOnUiThread(bleDiagnostic::stop);
  }

  /**
   * Called by the host with the BLE permission outcome, so the diagnostic can resume on the UI
   * thread.
   */
  void onBlePermissionResult() {
    activity.runOnUiThread(bleDiagnostic::onPermissionResult);
  }

  void onBlePointPermissionResult() {
    activity.runOnUiThread(blePointScanner::onPermissionResult);
  }

  /**
   * Unlike the validation variant, this entry point has no debug-build gate.
   */
  @JavascriptInterface
  public void startBleForPoint(String address, String requestId, int minRssi) {
    activity.runOnUiThread(() -> {
      bleDiagnostic.stop();
      blePointScanner.start(address, requestId, minRssi);
    });
  }

  @JavascriptInterface
  public void startBleValidationForPoint(String address, String requestId, int minRssi) {
    if (!isTestBuild()) { error("ble", "BLE_TEST_ONLY"); return; }
    activity.runOnUiThread(() -> {
      bleDiagnostic.stop();
      // The RSSI floor is raised to at least -60: a minRssi of -80 becomes -60 and -50 stays -50.
      // The trailing 3 is passed to the scanner unchanged.
      blePointScanner.start(address, requestId, Math.max(-60, minRssi), 3);
    });
  }

  @JavascriptInterface
  public void stopBleForPoint(String requestId) {
    // Cancels only when requestId matches the scanner's current read, unlike cancelBlePointRead,
    // which closes it on the caller's thread.
    activity.runOnUiThread(() -> blePointScanner.cancel(requestId));
  }

  void cancelBlePointRead() {
    blePointScanner.close();
  }

  @JavascriptInterface
  public void openBleAppSettings() {
    if (!isTestBuild()) { error("ble", "BLE_DEBUG_ONLY"); return; }
    activity.runOnUiThread(() -> {
      // Opens the system details page for this app's own package.
      Intent intent = new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
      try {
        activity.startActivity(intent);
      } catch (RuntimeException ignored) {
        error("ble", "BLE_SETTINGS_UNAVAILABLE");
      }
    });
  }

  @JavascriptInterface
  public void nfcStatus() {
    // Runs on the calling thread; "enabled" is always false when there is no adapter.
    emit("nfc-status", payload("supported", nfc != null, "enabled", nfc != null && nfc.isEnabled()));
  }

  @JavascriptInterface
  public void startNfcRead() {
    activity.runOnUiThread(() -> {
      if (nfc == null) { error("nfc", "NFC_UNSUPPORTED"); return; }
      if (!nfc.isEnabled()) { error("nfc", "NFC_DISABLED"); return; }
      try {
        // Reader mode polls NFC-A and NFC-B only. onTag does its work on whichever thread the
        // callback arrives on, and only emit and stopNfcRead post to the UI thread.
        nfc.enableReaderMode(activity, this::onTag, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        emit("nfc-ready", new JSONObject());
      } catch (Exception ignored) {
        error("nfc", "NFC_START_FAILED");
      }
    });
  }

  /**
   * Accepts only NDEF tags. The first record that converts to a URI is used and later ones are
   * ignored. A rejected tag leaves reader mode running, so another tag can be tried, while an
   * accepted one stops it so a single URL is delivered.
   */
  private void onTag(Tag tag) {
    try {
      Ndef tech = Ndef.get(tag);
      if (tech == null) { error("nfc", "NFC_NDEF_REQUIRED"); return; }
      tech.connect();
      NdefMessage message;
      // The finally releases the tag connection even when reading throws; the outer catch then
      // reports NFC_READ_FAILED.
      try { message = tech.getNdefMessage(); } finally { tech.close(); }
      String value = null;
      if (message != null) for (NdefRecord record : message.getRecords()) {
        Uri uri = record.toUri();
        if (uri != null) { value = uri.toString(); break; }
      }
      // Anything whose URI does not start with the expected points URL prefix is rejected,
      // including a tag with no URI record.
      if (value == null || !value.startsWith("https://points.example/")) {
        error("nfc", "NFC_UNRECOGNIZED_TAG");
        return;
      }
      stopNfcRead();
      emit("nfc-ndef", payload("ndef_url", value));
    } catch (Exception ignored) {
      error("nfc", "NFC_READ_FAILED");
    }
  }

  @JavascriptInterface
  public void stopNfcRead() {
    activity.runOnUiThread(() -> {
      // Failures are swallowed so that close and the stop after a successful read never throw.
      try { if (nfc != null) nfc.disableReaderMode(activity); } catch (Exception ignored) {}
    });
  }

  @JavascriptInterface
  public boolean isTestBuild() {
    // The installed app's debuggable flag gates the diagnostic and validation features, and
    // JavaScript can read it too.
    return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  @JavascriptInterface
  public void requestFreshGps() {
    activity.runOnUiThread(() -> {
      // Only fine location is checked, but fine and coarse are asked for together. The search
      // starts only after the host reports the grant through onGpsPermissionResult.
      if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        activity.requestPermissions(new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }, PRECISE_PERMISSION_REQUEST);
        return;
      }
      readFreshGps();
    });
  }

  /**
   * On a grant this starts a search; on a refusal it reports GPS_PRECISE_PERMISSION_REQUIRED.
   */
  void onGpsPermissionResult(boolean granted) {
    if (granted) readFreshGps();
    else error("gps", "GPS_PRECISE_PERMISSION_REQUIRED");
  }

  /**
   * Each resource is nulled after it is released, so repeat calls do nothing more. The timeout is
   * cancelled first so it cannot fire during teardown. Clearing the fused fields makes late fused
   * callbacks fail their identity checks.
   */
  private void cleanupGps() {
    if (gpsTimeout != null) { handler.removeCallbacks(gpsTimeout); gpsTimeout = null; }
    if (locationListener != null) {
      try { locations.removeUpdates(locationListener); } catch (Exception ignored) {}
      locationListener = null;
    }
    if (fusedLocationCallback != null) {
      try {
        fusedLocationClient.removeLocationUpdates(fusedLocationCallback);
      } catch (RuntimeException ignored) {}
      fusedLocationCallback = null;
      fusedLocationClient = null;
    }
    bestCandidate = null;
    gpsInFlight = false;
  }

  /**
   * The gpsInFlight guard makes this one-shot, so a second good fix in the same batch emits
   * nothing. Cleanup runs before the emit because it clears bestCandidate, while the fix to report
   * arrives as the argument.
   */
  private void finishGps(Location best) {
    if (!gpsInFlight) return;
    cleanupGps();
    if (best == null) { error("gps", "GPS_NO_FIX"); return; }
    if (!best.hasAccuracy()) { error("gps", "GPS_ACCURACY_UNKNOWN"); return; }
    // API 31 and later use isMock; older versions use isFromMockProvider.
    boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? best.isMock() : best.isFromMockProvider();
    // Fix time is formatted as ISO-8601 in UTC with milliseconds and a literal Z, with the US
    // locale so digits stay ASCII.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    emit("gps-location", payload(
        "gps_lat", best.getLatitude(),
        "gps_lon", best.getLongitude(),
        "gps_accuracy_m", best.getAccuracy(),
        "gps_captured_at", format.format(new Date(best.getTime())),
        "gps_is_mock", mock,
        "gps_provider", best.getProvider()));
  }

  /**
   * Shared sink for platform and fused fixes. Accepted fixes are between 5 s in the future and 15
   * s old. For example, a 14 m GPS fix finishes the search (14 ≤ 15), while a 14 m network fix
   * does not (14 > 12) but still becomes bestCandidate if it is the smallest so far. Every
   * accepted fix emits a progress event, even one that then finishes the search.
   */
  private void receiveGpsFix(Location candidate) {
    if (!gpsInFlight || candidate == null || !candidate.hasAccuracy()) return;
    long age = System.currentTimeMillis() - candidate.getTime();
    if (age < -5_000L || age > GPS_MAX_FIX_AGE_MS) return;
    if (bestCandidate == null || candidate.getAccuracy() < bestCandidate.getAccuracy()) {
      bestCandidate = candidate;
    }
    boolean network = LocationManager.NETWORK_PROVIDER.equals(candidate.getProvider());
    emit("gps-progress", payload(
        "phase", "position_observed",
        "gps_provider", candidate.getProvider(),
        "gps_accuracy_m", candidate.getAccuracy()));
    if (candidate.getAccuracy() <= (network ? NETWORK_GOOD_M : GPS_PRECISE_GOOD_M)) {
      finishGps(candidate);
    }
  }

  /**
   * Restarts any running session. A SecurityException from either provider aborts the whole
   * session, while other failures only skip that provider.
   */
  private void readFreshGps() {
    cleanupGps();
    if (locations == null) { error("gps", "GPS_PROVIDER_UNAVAILABLE"); return; }
    gpsInFlight = true;
    locationListener = new LocationListener() {
      public void onLocationChanged(Location candidate) {
        receiveGpsFix(candidate);
      }
      public void onStatusChanged(String provider, int status, Bundle extras) {}
      public void onProviderEnabled(String provider) {}
      public void onProviderDisabled(String provider) {}
    };
    // Records whether any platform provider registered; the fused client is tracked separately.
    boolean requested = false;
    // GPS and network updates are requested independently of each other.
    try {
      if (locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
            locationListener, Looper.getMainLooper());
        requested = true;
      }
    } catch (SecurityException cause) {
      cleanupGps(); error("gps", "GPS_PRECISE_PERMISSION_REQUIRED"); return;
    } catch (Exception ignored) {}
    try {
      if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
            locationListener, Looper.getMainLooper());
        requested = true;
      }
    } catch (SecurityException cause) {
      cleanupGps(); error("gps", "GPS_PRECISE_PERMISSION_REQUIRED"); return;
    } catch (Exception ignored) {}
    // The fused client is tried even when a platform provider started, and the search fails only
    // when neither started.
    if (!startFusedGps(requested) && !requested) {
      cleanupGps(); error("gps", "GPS_PROVIDER_UNAVAILABLE"); return;
    }
    // The 60 announced here matches GPS_SEARCH_TIMEOUT_MS in seconds.
    emit("gps-progress", payload("phase", "searching", "timeout_seconds", 60));
    // If no fix was good enough, the timeout reports the best one seen as accuracy_insufficient
    // and then GPS_ACCURACY_TOO_LOW; if none was accepted at all it reports GPS_TIMEOUT.
    // bestCandidate is read before cleanupGps clears it.
    gpsTimeout = () -> {
      if (!gpsInFlight) return;
      Location candidate = bestCandidate;
      if (candidate != null) {
        emit("gps-progress", payload(
            "phase", "accuracy_insufficient",
            "gps_provider", candidate.getProvider(),
            "gps_accuracy_m", candidate.getAccuracy()));
      }
      cleanupGps();
      error("gps", candidate == null ? "GPS_TIMEOUT" : "GPS_ACCURACY_TOO_LOW");
    };
    handler.postDelayed(gpsTimeout, GPS_SEARCH_TIMEOUT_MS);
  }

  /**
   * Returns true once the request is issued, not when it is accepted; a later asynchronous failure
   * is handled by the failure listener. It needs fine permission and Google Play services.
   */
  private boolean startFusedGps(boolean hasNativeProvider) {
    if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return false;
    try {
      if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
          != ConnectionResult.SUCCESS) return false;
      FusedLocationProviderClient client =
          LocationServices.getFusedLocationProviderClient(activity);
      LocationCallback callback = new LocationCallback() {
        @Override public void onLocationResult(LocationResult result) {
          if (result == null) return;
          for (Location candidate : result.getLocations()) {
            // A batch stops as soon as cleanup or a newer session has replaced this callback,
            // including after a fix in the same batch finishes the search.
            if (fusedLocationCallback != this) return;
            receiveGpsFix(candidate);
          }
        }
      };
      // Requests 1 s updates, or 0.5 s at fastest. A maximum update age of 0 forbids cached
      // locations, and delivery waits for an accurate fix.
      LocationRequest request = new LocationRequest.Builder(
          Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
          .setMinUpdateIntervalMillis(500L)
          .setMaxUpdateAgeMillis(0L)
          .setWaitForAccurateLocation(true)
          .build();
      // The fields are set before the request so the listeners' identity checks compare against
      // this session's callback.
      fusedLocationClient = client;
      fusedLocationCallback = callback;
      client.requestLocationUpdates(request, callback, Looper.getMainLooper())
          .addOnSuccessListener(ignored -> {
            // If the session ended or restarted while registration was pending, the callback is
            // removed again so it does not stay registered.
            if (fusedLocationCallback != callback) client.removeLocationUpdates(callback);
          })
          .addOnFailureListener(ignored -> {
            // If platform providers are running, the session continues on them alone; otherwise it
            // ends with GPS_PROVIDER_UNAVAILABLE.
            if (fusedLocationCallback != callback) return;
            fusedLocationCallback = null;
            fusedLocationClient = null;
            if (!hasNativeProvider) {
              cleanupGps();
              error("gps", "GPS_PROVIDER_UNAVAILABLE");
            }
          });
      return true;
    } catch (RuntimeException | LinkageError ignored) {
      fusedLocationCallback = null;
      fusedLocationClient = null;
      return false;
    }
  }

  /**
   * cleanupGps emits nothing, so a pending location search ends silently here.
   */
  void close() {
    stopNfcRead();
    cleanupGps();
    bleDiagnostic.stop();
    blePointScanner.close();
  }
}
