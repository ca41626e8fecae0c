/*
 * Stand-in for Play Integrity's StandardIntegrityManager. The Play Store and Google's servers are
 * not here, so no verdict can be had: preparing completes with a provider for the cloud project,
 * and each token is an unsigned JWT ({"alg":"none"}) whose payload carries the request hash, the
 * cloud project number and the package name, so that a server can tell it apart from a real one.
 */
package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandardIntegrityManager {
    private final String packageName;

    StandardIntegrityManager(String packageName) { this.packageName = packageName; }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        return Task.forResult(new StandardIntegrityTokenProvider(request.cloudProjectNumber));
    }

    public final class StandardIntegrityTokenProvider {
        private final long cloudProjectNumber;

        StandardIntegrityTokenProvider(long cloudProjectNumber) { this.cloudProjectNumber = cloudProjectNumber; }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            try {
                String payload = new JSONObject().put("requestHash", request.requestHash)
                        .put("cloudProjectNumber", cloudProjectNumber).put("packageName", packageName).toString();
                return Task.forResult(new StandardIntegrityToken(part("{\"alg\":\"none\"}") + "." + part(payload) + "."));
            } catch (JSONException error) {
                return Task.forFailure(error);
            }
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static final class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) { this.token = token; }

        public String token() { return token; }
    }

    public static final class PrepareIntegrityTokenRequest {
        final long cloudProjectNumber;

        private PrepareIntegrityTokenRequest(long cloudProjectNumber) { this.cloudProjectNumber = cloudProjectNumber; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private long cloudProjectNumber;

            public Builder setCloudProjectNumber(long number) { cloudProjectNumber = number; return this; }

            public PrepareIntegrityTokenRequest build() { return new PrepareIntegrityTokenRequest(cloudProjectNumber); }
        }
    }

    public static final class StandardIntegrityTokenRequest {
        final String requestHash;

        private StandardIntegrityTokenRequest(String requestHash) { this.requestHash = requestHash; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private String requestHash;

            public Builder setRequestHash(String hash) { requestHash = hash; return this; }

            public StandardIntegrityTokenRequest build() { return new StandardIntegrityTokenRequest(requestHash); }
        }
    }
}
