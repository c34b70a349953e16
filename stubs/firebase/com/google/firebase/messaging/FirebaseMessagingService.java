// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), which the
// push service starts in the app: an intent with a new token or a message, as the real service
// gets them (action com.google.firebase.messaging.NEW_TOKEN with the token, or
// com.google.android.c2dm.intent.RECEIVE with the message's fields as extras), is handed to the
// app's callbacks on the thread that delivered it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            if ("deleted_messages".equals(extras.getString("message_type"))) {
                onDeletedMessages();
            } else {
                onMessageReceived(new RemoteMessage(extras));
            }
        }
    }
}
