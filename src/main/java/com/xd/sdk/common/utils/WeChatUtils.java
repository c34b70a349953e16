package com.xd.sdk.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the WeChat app is on the device.
 */
public class WeChatUtils {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static boolean isWeChatAppInstalled(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
