// Stand-in for the TapTap SDK v3 event tracking (the maker's analytics service, which can't be
// reached): keeps the user, server, name and level and writes each event, with them and the start
// properties, to the log instead of sending it. Nothing is tracked before init.
package com.tds.tapdb.sdk;

import android.content.Context;

import com.xd.sdk.common.utils.XDLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

/**
 * Unlike TapDB, which uses isCN to pick its region, init here ignores both context and isCN, and
 * getDeviceId ignores its context and gives a random UUID made once per process.
 */
public class TapDB {
    private static final String DEVICE_ID = UUID.randomUUID().toString();
    private static final JSONObject user = new JSONObject();
    private static JSONObject common;
    private static String oaid;

    public static void init(Context context, String clientId, String channel, String gameVersion, boolean isCN, JSONObject properties) {
        common = new JSONObject();
        put(common, "client_id", clientId);
        put(common, "channel", channel);
        put(common, "game_version", gameVersion);
        put(common, "oaid", oaid);
        merge(common, properties);
    }

    public static void setCustomOAID(String oaid) {
        TapDB.oaid = oaid;
        if (common != null) put(common, "oaid", oaid);
    }

    public static String getDeviceId(Context context) {
        return DEVICE_ID;
    }

    public static void setUser(String userId, JSONObject properties) {
        put(user, "user_id", userId);
        trackEvent("user_login", properties);
    }

    public static void setServer(String server) {
        put(user, "server", server);
    }

    public static void setName(String name) {
        put(user, "name", name);
    }

    public static void setLevel(int level) {
        put(user, "level", level);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        if (common == null) return;
        JSONObject event = new JSONObject();
        put(event, "name", eventName);
        put(event, "device_id", DEVICE_ID);
        put(event, "user", merge(new JSONObject(), user));
        put(event, "properties", merge(merge(new JSONObject(), common), properties));
        XDLogger.i("TapDB: " + event);
    }

    private static JSONObject merge(JSONObject into, JSONObject from) {
        if (from == null) return into;
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(into, key, from.opt(key));
        }
        return into;
    }

    private static void put(JSONObject into, String key, Object value) {
        try {
            into.put(key, value);
        } catch (JSONException e) {
            XDLogger.w("TapDB: " + e.getMessage());
        }
    }
}
