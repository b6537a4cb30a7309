/*
 * Stand-in for Google's push-messaging client (firebase-messaging), which no registry here serves.
 * Only what the app calls. A push reaches the app as the real service would hand it on: build a
 * RemoteMessage from the message's data and pass it to the service's onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
