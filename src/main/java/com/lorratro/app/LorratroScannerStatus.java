/*
 * Publishes a snapshot of scanner prerequisites (internet, camera, NFC, BLE) to the WebView as a
 * 'lorratro-scanner-prerequisites' event, only while started and only when the loaded page is a
 * packaged asset. start registers a broadcast receiver for Bluetooth, NFC and location changes
 * plus a network callback. Every trigger goes through refresh, which coalesces into one publish on
 * the main thread, and stop undoes both registrations. openSettings maps a key to a system
 * settings screen.
 */
package com.lorratro.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

final class LorratroScannerStatus {
  private final Activity activity;
  private final WebView view;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Any filtered broadcast just schedules a refresh; the intent's contents are not read.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) { refresh(); }
  };
  private ConnectivityManager connectivity;
  private ConnectivityManager.NetworkCallback networkCallback;
  private boolean listening;
  private boolean receiverRegistered;
  /**
   * A single Runnable instance lets refresh and stop cancel a publish that is still pending.
   */
  private final Runnable publish = this::publishSnapshot;

  LorratroScannerStatus(Activity activity, WebView view) {
    this.activity = activity;
    this.view = view;
  }

  private void publishSnapshot() {
    // Nothing is sent after stop or while the WebView shows a page that is not a packaged asset.
    if (!listening || !LorratroWebNavigationPolicy.isPackagedAsset(view.getUrl())) return;
    view.evaluateJavascript("window.dispatchEvent(new CustomEvent('lorratro-scanner-prerequisites',{detail:"
        + snapshot() + "}));", null);
  }

  private boolean granted(String permission) {
    return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean feature(String name) {
    return activity.getPackageManager().hasSystemFeature(name);
  }

  /**
   * Each field is resolved in its own try, so one failing system service leaves only that field
   * "unknown".
   */
  String snapshot() {
    String internet = "unknown", camera = "unknown", nfc = "unknown", ble = "unknown";
    try {
      ConnectivityManager manager = (ConnectivityManager)
          activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network network = manager == null ? null : manager.getActiveNetwork();
      NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
      // No active network, no internet capability, or a captive portal gives "offline"; otherwise
      // the network is "checking" until it is validated and then "ready".
      internet = capabilities != null
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
          ? capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? "ready" : "checking"
          : "offline";
    } catch (RuntimeException ignored) {}
    try {
      camera = !feature(PackageManager.FEATURE_CAMERA_ANY) ? "unsupported"
          : granted(Manifest.permission.CAMERA) ? "ready" : "permission";
    } catch (RuntimeException ignored) {}
    try {
      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
      nfc = adapter == null ? "unsupported" : adapter.isEnabled() ? "ready" : "off";
    } catch (RuntimeException ignored) {}
    // Checks run in order: feature, connect permission (API 31+), adapter present and on, location
    // and scan permissions, then location services. For example, on API 30 with Bluetooth on and
    // fine location granted but location switched off, the result is "location_off".
    try {
      if (!feature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        ble = "unsupported";
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted(Manifest.permission.BLUETOOTH_CONNECT)) {
        ble = "permission";
      } else {
        BluetoothManager bluetooth = (BluetoothManager)
            activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetooth == null ? null : bluetooth.getAdapter();
        if (adapter == null) ble = "unsupported";
        else if (!adapter.isEnabled()) ble = "off";
        else if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted(Manifest.permission.BLUETOOTH_SCAN))) {
          ble = "permission";
        } else {
          LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
          boolean locationEnabled = manager != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? manager.isLocationEnabled()
              : manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                  || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
          ble = locationEnabled ? "ready" : "location_off";
        }
      }
    } catch (RuntimeException ignored) { ble = "unknown"; }
    JSONObject payload = new JSONObject();
    try {
      payload.put("schema", 1);
      payload.put("internet", internet);
      payload.put("camera", camera);
      payload.put("nfc", nfc);
      payload.put("ble", ble);
      payload.put("sdk", Build.VERSION.SDK_INT);
      // Fixed flags that mark the payload as status information, never as proof of presence.
      payload.put("status_only", true);
      payload.put("physical_presence_verified", false);
    } catch (JSONException ignored) { return "{}"; }
    return payload.toString();
  }

  /**
   * Remove-then-post collapses a burst of triggers into one publish on the next main-loop pass.
   * Handler.post is thread-safe, so network callbacks from other threads can call this.
   */
  void refresh() {
    main.removeCallbacks(publish);
    main.post(publish);
  }

  /**
   * A second call only refreshes. listening is set before registration so that early callbacks can
   * publish.
   */
  void start() {
    if (listening) { refresh(); return; }
    listening = true;
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33 and later the receiver is registered as not exported.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else activity.registerReceiver(receiver, filter);
      receiverRegistered = true;
    } catch (RuntimeException ignored) {}
    try {
      connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity != null) {
        networkCallback = new ConnectivityManager.NetworkCallback() {
          @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            refresh();
          }
          @Override public void onLost(Network network) { refresh(); }
        };
        // API 24 and later follow the default network; older versions watch any network with
        // internet capability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          connectivity.registerDefaultNetworkCallback(networkCallback);
        } else {
          connectivity.registerNetworkCallback(new NetworkRequest.Builder()
              .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
        }
      }
    } catch (RuntimeException ignored) { networkCallback = null; }
    refresh();
  }

  /**
   * Clearing listening first makes a publish that is already running return early. Repeat calls
   * only clear the fields again.
   */
  void stop() {
    listening = false;
    main.removeCallbacks(publish);
    if (receiverRegistered) {
      try { activity.unregisterReceiver(receiver); } catch (RuntimeException ignored) {}
      receiverRegistered = false;
    }
    if (connectivity != null && networkCallback != null) {
      try { connectivity.unregisterNetworkCallback(networkCallback); } catch (RuntimeException ignored) {}
    }
    networkCallback = null;
    connectivity = null;
  }

  /**
   * Works only from a packaged-asset page; a null or unknown key does nothing. If the chosen
   * screen cannot be opened, the app's details page is tried, and a second failure is ignored.
   */
  void openSettings(String key) {
    if (!LorratroWebNavigationPolicy.isPackagedAsset(view.getUrl())) return;
    String action = switch (key == null ? "" : key) {
      case "internet" -> Settings.ACTION_WIRELESS_SETTINGS;
      case "camera", "permissions" -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
      case "nfc" -> Settings.ACTION_NFC_SETTINGS;
      case "ble" -> Settings.ACTION_BLUETOOTH_SETTINGS;
      case "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS;
      default -> null;
    };
    if (action == null) return;
    Intent intent = new Intent(action);
    if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action)) {
      // The details screen needs this app's package URI to know which app to show.
      intent.setData(Uri.parse("package:" + activity.getPackageName()));
    }
    try {
      activity.startActivity(intent);
    } catch (RuntimeException ignored) {
      try {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.getPackageName())));
      } catch (RuntimeException ignoredAgain) {}
    }
  }
}
