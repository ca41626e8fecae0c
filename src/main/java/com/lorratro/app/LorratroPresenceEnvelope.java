package com.lorratro.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules of a presence capture: how long a challenge lives, which GPS fix counts, and the one
 * canonical text and hash of a capture.
 */
final class LorratroPresenceEnvelope {
    /**
     * A challenge never lives longer than five minutes, whatever the server asks.
     */
    static final long MAX_TTL_MS = 5 * 60_000L;

    private LorratroPresenceEnvelope() {}

    /**
     * A missing (-1), zero or negative lifetime throws; a larger one is capped at MAX_TTL_MS.
     */
    static long boundedTtl(long expiresInMs) {
        if (expiresInMs <= 0) throw new IllegalArgumentException("expires_in_ms");
        return Math.min(expiresInMs, MAX_TTL_MS);
    }

    /**
     * All times are nanoseconds on one clock. The fix must be taken at or after the capture
     * started, not after now, and at most maxAgeMs old; NaN accuracy fails the > 0 test.
     */
    static boolean usableGps(double latitude, double longitude, float accuracy, long fixElapsedNanos,
            long startedNanos, long nowNanos, boolean mock, float maxAccuracyM, long maxAgeMs) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                && accuracy > 0 && accuracy <= maxAccuracyM && !mock
                && fixElapsedNanos >= startedNanos && fixElapsedNanos <= nowNanos
                && nowNanos - fixElapsedNanos <= maxAgeMs * 1_000_000L;
    }

    /**
     * JSON in the map's own iteration order, nested maps included, with no white space, so the
     * sorted TreeMaps the bridge hands in always give the same text.
     */
    @SuppressWarnings("unchecked")
    static String canonical(Map<String, Object> map) throws JSONException {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (out.length() > 1) out.append(',');
            Object value = entry.getValue();
            out.append(JSONObject.quote(entry.getKey())).append(':').append(
                    value instanceof Map ? canonical((Map<String, Object>) value)
                    : value instanceof Number ? JSONObject.numberToString((Number) value)
                    : value instanceof String ? JSONObject.quote((String) value)
                    : String.valueOf(value));
        }
        return out.append('}').toString();
    }

    /**
     * SHA-256 of the UTF-8 bytes as unpadded base64url: 43 characters.
     */
    static String hash(String text) throws NoSuchAlgorithmException {
        return Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
