/*
 * Tells whether a Context is an Activity still usable for UI, meaning it is neither finishing nor
 * destroyed. Any non-Activity context, the Application included, counts as not alive.
 */
package com.xd.sdk.common.utils;

import android.app.Activity;
import android.content.Context;

public class ActivityUtils {

    public static boolean isActivityAlive(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
    }

    public static boolean isActivityNotAlive(Context context) {
        return !isActivityAlive(context);
    }
}
