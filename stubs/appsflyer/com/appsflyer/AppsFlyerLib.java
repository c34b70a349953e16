// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk). The real SDK is served, but once
// started it sends the launch, every event and the uninstall token to its maker's servers, which no
// run here may reach. This one keeps the device's AppsFlyer id (made once, kept in the app's
// preferences) and the customer user id, and writes the launch, each event and the token to the
// log instead of sending them. It has no attribution service, so a conversion listener only hears
// that.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.sdk.common.utils.XDLogger;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String PREFIX = "AppsFlyer: ";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean debugLog;
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        if (debugLog) XDLogger.d(PREFIX + "init, dev key " + devKey);
        return this;
    }

    public void start(Context context) {
        if (devKey == null || devKey.isEmpty()) {
            XDLogger.w(PREFIX + "start: no dev key, call init first");
            return;
        }
        record(context, "launch", new HashMap<>());
        if (conversionListener != null) {
            conversionListener.onConversionDataFail("no attribution service");
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (devKey == null || devKey.isEmpty()) {
            XDLogger.w(PREFIX + "logEvent " + eventName + ": no dev key, call init first");
            return;
        }
        record(context, eventName, eventValues);
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
        XDLogger.i(PREFIX + "customer user id " + customerUserId);
    }

    /** The device's AppsFlyer id: a time and a random number, made at the first call and kept. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new SecureRandom().nextLong());
            preferences.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void updateServerUninstallToken(Context context, String token) {
        XDLogger.i(PREFIX + "uninstall token " + token);
    }

    private void record(Context context, String eventName, Map<String, Object> eventValues) {
        JSONObject values = new JSONObject(eventValues == null ? new HashMap<>() : eventValues);
        XDLogger.i(PREFIX + "event " + eventName + " " + values + " uid=" + getAppsFlyerUID(context)
                + " customerUserId=" + customerUserId);
    }
}
