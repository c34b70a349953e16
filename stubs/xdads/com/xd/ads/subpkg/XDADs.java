// Stand-in for the maker's ads attribution SDK (com.xd.ads), which is not served: it keeps what the
// game reports in memory and logs it; it has no channel package and no click id to give.
package com.xd.ads.subpkg;

import android.content.Context;
import android.util.Log;

import com.xd.ads.subpkg.constant.XDADsActionType;

import org.json.JSONObject;

public class XDADs {
    private static final String TAG = "XDADs";
    private static JSONObject config;
    private static boolean debuggable;

    public static void init(Context context, JSONObject configJson) {
        config = configJson;
        Log.i(TAG, "init: " + configJson);
    }

    public static void logPredefinedAction(XDADsActionType type, String json) {
        Log.i(TAG, "action " + type + ": " + json);
    }

    public static void logCustomAction(String name, String json) {
        Log.i(TAG, "custom action " + name + ": " + json);
    }

    /** The channel an ads package writes into the app; this stand-in has none. */
    public static String getChannelName(Context context) {
        return "";
    }

    /** The click id of the ad that brought the install; this stand-in has none. */
    public static String getClickId(Context context) {
        return "";
    }

    public static void setDebuggable(boolean enable) {
        debuggable = enable;
    }
}
