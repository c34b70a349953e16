// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). The served versions
// need a tree of some twenty Play services and Firebase AARs, and send what they measure to the
// maker's servers, which no run here may reach. This one keeps the app instance id (made once,
// kept in the app's preferences) and writes each event, with its parameters, to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.xd.sdk.common.utils.XDLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class FirebaseAnalytics {
    private static final String PREFIX = "FirebaseAnalytics: ";
    private static FirebaseAnalytics instance;

    private final Context context;

    /** Event names the analytics service knows. */
    public static class Event {
        public static final String PURCHASE = "purchase";
    }

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        JSONObject values = new JSONObject();
        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    values.put(key, JSONObject.wrap(params.get(key)));
                } catch (JSONException e) {
                    XDLogger.w(PREFIX + "parameter " + key + " dropped: " + e.getMessage());
                }
            }
        }
        XDLogger.i(PREFIX + "event " + name + " " + values + " appInstanceId=" + appInstanceId());
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(appInstanceId());
    }

    /** A random id made at the first use and kept. */
    private String appInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences("firebase-analytics", Context.MODE_PRIVATE);
        String id = preferences.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("app_instance_id", id).apply();
        }
        return id;
    }
}
