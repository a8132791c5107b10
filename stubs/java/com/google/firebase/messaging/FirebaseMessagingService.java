/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served here: a
 * plain Service with the two callbacks the app overrides. Nothing delivers tokens or messages to
 * it; a message reaches the service only through a test's own call of onNewToken or
 * onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A message for this device arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The device was given a new registration token. */
    public void onNewToken(String token) {
    }

    /**
     * Null here; Firebase's own onBind returns a binder.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
