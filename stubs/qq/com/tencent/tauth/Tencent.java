// Stand-in for the QQ Open SDK's Tencent entry class (com.tencent.tauth), the maker's, not served by a
// registry: the privacy flag the SDK sets after the user agrees, and shares. A share is handed to
// the installed QQ app (com.tencent.mobileqq) with its parameters, for a result; QQ's answer comes
// back through onActivityResultData: RESULT_OK with "ret" 0 is done, another "ret" an error with
// "msg", RESULT_CANCELED a cancel.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {
    private static volatile boolean permissionGranted;

    /** Whether the user has agreed to the privacy policy, so the SDK may read device data. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static boolean isPermissionGranted() {
        return permissionGranted;
    }

    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;
    private final String authority;

    private Tencent(String appId, String authority) {
        this.appId = appId;
        this.authority = authority;
    }

    public static Tencent createInstance(String appId, Context context) {
        return createInstance(appId, context, null);
    }

    /** No instance without an app id. */
    public static Tencent createInstance(String appId, Context context, String authority) {
        return appId == null || appId.isEmpty() || context == null ? null : new Tencent(appId, authority);
    }

    /** The stand-in reads QQ's package info afresh each time, so it keeps no cache to reset. */
    public static void resetQQAppInfoCache() {
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "shareToQQ", params, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "shareToQzone", params, listener, REQUEST_QZONE_SHARE);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "publishToQzone", params, listener, REQUEST_QZONE_SHARE);
    }

    private void send(Activity activity, String action, Bundle params, IUiListener listener, int requestCode) {
        if (!isQQInstalled(activity)) {
            if (listener != null) listener.onError(new UiError(-6, "QQ is not installed", action));
            return;
        }
        Intent intent = new Intent("com.tencent.tauth.action." + action).setPackage(QQ_PACKAGE)
                .putExtras(params).putExtra("appId", appId).putExtra("fileProvider", authority);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Hands QQ's answer to the listener; false for a result that is not a QQ share's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) return false;
        if (listener == null) return true;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        int ret = data == null ? -1 : data.getIntExtra("ret", -1);
        if (ret == 0) {
            listener.onComplete(new JSONObject());
        } else {
            String msg = data == null ? "no answer from QQ" : data.getStringExtra("msg");
            listener.onError(new UiError(ret, msg, null));
        }
        return true;
    }
}
