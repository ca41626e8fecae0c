/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. There is no push server here:
 * whoever delivers a message hands a RemoteMessage to onMessageReceived, and a new token to
 * onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
