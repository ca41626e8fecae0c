/*
 * Exposes JavaScript methods to the page in the WebView: the app's package, version and
 * signing-certificate digests, and Play Integrity standard tokens. A token request is checked,
 * becomes the single pending request with a 65 s timeout, and then prepares a token provider once
 * or reuses the cached one. Every outcome (token, error, busy, cancelled, timeout) goes back as a
 * 'lorratro-integrity-native' window event. The request paths mutate state only on the main
 * thread. Each asynchronous callback carries the generation it was started with, and it is ignored
 * once that generation has moved on, the page has left the packaged assets or the bridge is
 * closed.
 */
package com.lorratro.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the page in webView the app identity and Play Integrity standard tokens. At most one token
 * request is pending at a time, and results arrive as a 'lorratro-integrity-native' window event.
 */
public final class LorratroIntegrityBridge {

    /**
     * Cloud project number passed when the token provider is prepared.
     */
    private static final long CLOUD_PROJECT_NUMBER = 839_277_013_868L;
    /**
     * Time after which a pending request ends with INTEGRITY_NATIVE_TIMEOUT.
     */
    private static final long REQUEST_TIMEOUT_MS = 65_000L;

    private final Activity activity;
    private final WebView webView;
    private final StandardIntegrityManager manager;
    /**
     * Posts the timeout on the main thread, where all other pending state is changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Cached after a successful prepare and reset after any failure, so the next request prepares
     * again.
     */
    private StandardIntegrityManager.StandardIntegrityTokenProvider provider;
    private String pendingId;
    /**
     * Raised when a request starts and again when it is cleared. A callback whose captured value
     * differs is stale and does nothing.
     */
    private long generation;
    private boolean closed;
    private Runnable timeout;

    LorratroIntegrityBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.manager = IntegrityManagerFactory.createStandard(activity.getApplicationContext());
    }

    @JavascriptInterface
    public String getPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    /**
     * On API 28 and above the current signers come from signingInfo, and below that from
     * signatures. Each certificate gives a SHA-256 digest as padding-free base64url, 43 characters
     * for 32 bytes.
     */
    @JavascriptInterface
    public String getAppIdentity() {
        JSONObject identity = new JSONObject();
        try {
            identity.put("package_name", BuildConfig.APPLICATION_ID);
            identity.put("version_code", BuildConfig.VERSION_CODE);
            identity.put("version_name", BuildConfig.VERSION_NAME);

            PackageManager packages = activity.getPackageManager();
            PackageInfo info;
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info = packages.getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
                );
                // A null signingInfo leaves signatures null, and the digest array is then empty.
                signatures = info.signingInfo == null
                    ? null
                    : info.signingInfo.getApkContentsSigners();
            } else {
                info = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }

            JSONArray digests = new JSONArray();
            if (signatures != null) {
                for (Signature signature : signatures) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digests.put(Base64.encodeToString(
                        digest.digest(signature.toByteArray()),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
                    ));
                }
            }
            identity.put("certificate_sha256_base64url", digests);
        } catch (Exception ignored) {
            // Whatever was gathered before the failure is still returned.
        }
        return identity.toString();
    }

    @JavascriptInterface
    public void requestIntegrityToken(String requestId, String requestHash) {
        // JavaScript calls arrive on a WebView binder thread. Moving the work to the UI thread
        // keeps pendingId, generation and provider on one thread.
        activity.runOnUiThread(() -> requestOnMain(requestId, requestHash));
    }

    @JavascriptInterface
    public void cancelIntegrityToken(String requestId) {
        activity.runOnUiThread(() -> {
            // Only the pending id can be cancelled. Any other id is ignored without an event.
            if (requestId != null && requestId.equals(pendingId)) cancelPending();
        });
    }

    /**
     * False after close or while the WebView shows anything but a packaged asset. It gates new
     * requests, stale callbacks and every emitted event.
     */
    private boolean trustedPage() {
        return !closed && LorratroWebNavigationPolicy.isPackagedAsset(webView.getUrl());
    }

    private void requestOnMain(String requestId, String requestHash) {
        if (!trustedPage()) return;
        // A malformed id gets no event at all. For example "abc" is under 8 characters and is
        // dropped.
        if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{8,100}")) return;
        // The busy check runs before the hash check, so a second request gets INTEGRITY_BUSY even
        // when its hash is malformed.
        if (pendingId != null) {
            emit(requestId, null, "INTEGRITY_BUSY");
            return;
        }
        // Exactly 43 base64url characters, the length of a padding-free base64url SHA-256 digest.
        if (requestHash == null || !requestHash.matches("[A-Za-z0-9_-]{43}")) {
            emit(requestId, null, "INTEGRITY_HASH_INVALID");
            return;
        }
        pendingId = requestId;
        // The timeout and each callback capture this value. After clearPending raises generation,
        // a late timeout or callback fails isCurrent and does nothing.
        long current = ++generation;
        timeout = () -> finish(current, null, "INTEGRITY_NATIVE_TIMEOUT");
        handler.postDelayed(timeout, REQUEST_TIMEOUT_MS);
        // A cached provider skips the prepare step.
        if (provider != null) {
            obtainToken(current, requestHash);
            return;
        }
        try {
            manager.prepareIntegrityToken(
                StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
                    .build()
            ).addOnSuccessListener(prepared -> {
                // The request may have been cancelled or timed out, or the page may have
                // navigated, while prepare was running.
                if (!isCurrent(current)) return;
                provider = prepared;
                obtainToken(current, requestHash);
            }).addOnFailureListener(failure -> fail(current, failure));
        } catch (RuntimeException error) {
            fail(current, error);
        }
    }

    private boolean isCurrent(long current) {
        // All three must still hold: same generation, a request still pending and a trusted page.
        return current == generation && pendingId != null && trustedPage();
    }

    private void obtainToken(long current, String requestHash) {
        if (!isCurrent(current)) return;
        try {
            provider.request(
                StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                    .setRequestHash(requestHash)
                    .build()
            ).addOnSuccessListener(response -> {
                if (isCurrent(current)) finish(current, response.token(), null);
            }).addOnFailureListener(failure -> fail(current, failure));
        } catch (RuntimeException error) {
            fail(current, error);
        }
    }

    private void fail(long current, Exception error) {
        if (!isCurrent(current)) return;
        String code;
        // A Play Integrity failure becomes PLAY_INTEGRITY_ followed by the SDK error code. Any
        // other exception becomes INTEGRITY_SDK_ERROR.
        if (error instanceof StandardIntegrityException) {
            code = "PLAY_INTEGRITY_" +
                ((StandardIntegrityException) error).getErrorCode();
        } else {
            code = "INTEGRITY_SDK_ERROR";
        }
        // Discards the provider so the next request prepares a fresh one.
        provider = null;
        finish(current, null, code);
    }

    private void finish(long current, String token, String error) {
        if (!isCurrent(current)) return;
        // Read before clearPending sets pendingId to null.
        String requestId = pendingId;
        clearPending();
        emit(requestId, token, error);
    }

    private void emit(String requestId, String token, String error) {
        // The event carries either a token or an error, never both. Nothing is sent once the page
        // is no longer trusted.
        if (!trustedPage()) return;
        try {
            JSONObject detail = new JSONObject();
            detail.put("request_id", requestId);
            detail.put("diagnostic_only", true);
            if (error != null) {
                detail.put("error", error);
            } else {
                detail.put("token", token);
            }
            // The detail JSON text is placed as an object literal inside the dispatched
            // CustomEvent.
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('lorratro-integrity-native',{detail:" +
                    detail.toString() + "}));",
                null
            );
        } catch (JSONException ignored) {
            // Keys are constant, so building the detail object does not fail.
        }
    }

    /**
     * Removes the timeout and raises generation, so every outstanding callback of the cleared
     * request becomes stale.
     */
    private void clearPending() {
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = null;
        pendingId = null;
        generation++;
    }

    void cancelPending() {
        if (pendingId == null) return;
        String requestId = pendingId;
        clearPending();
        emit(requestId, null, "INTEGRITY_CANCELLED");
    }

    /**
     * cancelPending runs while closed is still false, so the page still gets INTEGRITY_CANCELLED
     * before the bridge stops answering.
     */
    void close() {
        cancelPending();
        provider = null;
        closed = true;
    }
}
