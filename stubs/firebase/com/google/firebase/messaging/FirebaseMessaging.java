// Stand-in for Firebase Cloud Messaging's entry point (com.google.firebase:firebase-messaging). The
// real one gets its registration token from Google Play services and the maker's servers, which
// can't be had here: this one makes a random token once and keeps it in the app's preferences.
package com.google.firebase.messaging;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(AppGlobals.getInitialApplication());
        }
        return instance;
    }

    public Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
