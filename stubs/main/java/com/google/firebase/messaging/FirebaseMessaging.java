/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. With no push server, the token is
 * made on this install at the first request and kept for the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** Nothing registers on its own here, so there is nothing to switch. */
    public void setAutoInitEnabled(boolean enabled) {}

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Task.forResult(token);
    }
}
