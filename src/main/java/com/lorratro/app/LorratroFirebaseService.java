/*
 * Binds this installation to one account and filters incoming push data before any notification is
 * shown. registration validates the account id and preference JSON, stores them with a
 * per-installation UUID in the "lorratro_push" preferences, turns Firebase auto-init on and asks
 * for a token at most once a minute unless none is stored. onMessageReceived drops messages for
 * another account, unknown types, types the user turned off, expired events and events already
 * recorded, then passes a filtered payload to LorratroNotificationManager.post. clearAccount
 * removes the binding, so every later message is dropped until registration runs again.
 */
package com.lorratro.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds push messages to one account and turns them into local notifications. State lives in the
 * "lorratro_push" preferences, and every stored message is checked against the bound account before
 * it is shown.
 */
public final class LorratroFirebaseService extends FirebaseMessagingService {

    /**
     * Time of the last getToken call. It is static, so it starts at 0 in each process and the
     * first registration call always asks for a token.
     */
    private static long lastTokenRequest;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lorratro_push", Context.MODE_PRIVATE);
    }

    /**
     * Returns installationId, token and enabled as JSON, or "{}" when accountId is not a UUID or
     * preferencesJson is not a JSON object. The token can be empty on a first call because
     * getToken completes later.
     */
    static synchronized String registration(Context context, String accountId, String preferencesJson) {
        try {
            // Throws a RuntimeException for a malformed or null id, which the catch below turns
            // into "{}". Nothing is stored in that case.
            UUID.fromString(accountId);
            JSONObject choices = new JSONObject(preferencesJson);
            SharedPreferences state = prefs(context);
            String installationId = state.getString("installation", "");
            // Generated once and then kept for every later account, since clearAccount does not
            // remove it.
            if (installationId.isEmpty()) installationId = UUID.randomUUID().toString();
            state
                .edit()
                .putString("installation", installationId)
                .putString("account", accountId)
                .putString("preferences", choices.toString())
                .apply();

            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(true);
            long now = System.currentTimeMillis();
            // With lastTokenRequest at 100_000 and a token already stored, a call at 130_000 skips
            // the request, while a call at 160_001 makes a new one.
            if (now - lastTokenRequest > 60_000L || state.getString("token", "").isEmpty()) {
                lastTokenRequest = now;
                messaging.getToken().addOnSuccessListener(
                    token -> prefs(context).edit().putString("token", token).apply()
                );
            }
            JSONObject result = new JSONObject();
            // Reads the token stored so far. The listener above writes its token after this
            // returns, so the caller sees it only on a later call.
            result.put("installationId", installationId).put("token", state.getString("token", ""));
            result.put("enabled", LorratroNotificationManager.enabled(context));
            return result.toString();
        } catch (RuntimeException | JSONException ignored) {
            return "{}";
        }
    }

    /**
     * Only account and preferences are removed. The installation id and token stay for the next
     * registration.
     */
    static synchronized void clearAccount(Context context) {
        SharedPreferences state = prefs(context);
        state.edit().remove("account").remove("preferences").apply();
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is returned by the next registration call.
        prefs(this).edit().putString("token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        SharedPreferences state = prefs(this);
        String expected = state.getString("account", "");
        // A missing accountId gives null, which equals never matches, so unbound or foreign
        // messages are dropped.
        if (expected.isEmpty() || !expected.equals(data.get("accountId"))) return;

        try {
            String eventKey = data.get("eventKey");
            String type = data.get("type");
            // eventKey must be 1 to 512 characters. A null type would make the switch throw.
            if (eventKey == null || eventKey.isEmpty() || eventKey.length() > 512 || type == null) return;
            JSONObject preferences = new JSONObject(state.getString("preferences", "{}"));
            String preferenceKey;
            // Maps each known type to its preference group. A null group means the type cannot be
            // turned off, and an unknown type is dropped.
            switch (type) {
                case "success":
                case "failure":
                case "late_credit_expired":
                    preferenceKey = "result";
                    break;
                case "voucher_expiring":
                    preferenceKey = "voucher";
                    break;
                case "deadline_reminder":
                    preferenceKey = "routine";
                    break;
                case "nearby":
                    preferenceKey = "offers";
                    break;
                case "first_success":
                case "requested":
                case "point_available":
                case "voucher_offer":
                case "paid_card":
                    preferenceKey = null;
                    break;
                default:
                    return;
            }
            // A per-type flag overrides its group flag, and both default to true. With
            // {"result":false,"success":true}, success is shown and failure is dropped.
            if (preferenceKey != null && !preferences.optBoolean(type, preferences.optBoolean(preferenceKey, true))) {
                return;
            }
            String expiresAt = data.get("expiresAt");
            // expiresAt is epoch milliseconds. A non-numeric value throws NumberFormatException,
            // and the message is dropped by the catch.
            if (expiresAt != null && Long.parseLong(expiresAt) < System.currentTimeMillis()) return;

            JSONObject payload = new JSONObject();
            // Only these keys are copied from the provider data. eventKey, accountId and type are
            // set from the values checked above.
            for (String key : new String[] {
                "title", "body", "route", "pointId", "routineId", "localDate", "boldText"
            }) {
                String value = data.get(key);
                if (value != null) payload.put(key, value);
            }
            payload.put("eventKey", eventKey).put("accountId", expected).put("type", type);

            // The account is part of the key, so the same eventKey under another account counts as
            // a new event.
            String seen = expected + ":" + eventKey;
            Set<String> delivered = new LinkedHashSet<>(state.getStringSet("received", new LinkedHashSet<>()));
            // A string set keeps no order, so events are kept oldest first, a line each, and the
            // older set is read only until the next write.
            for (String entry : state.getString("received_order", "").split("\n")) {
                if (!entry.isEmpty()) delivered.add(entry);
            }
            if (delivered.contains(seen)) return;
            // The event is recorded only when post returns true, so a message refused while
            // notifications are off can still be shown if it is sent again.
            if (LorratroNotificationManager.post(this, payload)) {
                delivered.add(seen);
                while (delivered.size() > 128) delivered.remove(delivered.iterator().next());
                state.edit().remove("received").putString("received_order", String.join("\n", delivered)).apply();
            }
        } catch (RuntimeException | JSONException ignored) {
            // Invalid provider payloads are rejected closed.
        }
    }
}
