/*
 * Asks the package manager whether a package is installed and reads this app's display name.
 */
package com.xd.sdk.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * 判断程序是否已存在
     */
    public static boolean checkApkExist(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            // Any failure, such as the package not being found, falls through to the catch and
            // returns false.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception e) {
            XDLogger.e("checkApkExist error: " + e);
            return false;
        }
    }

    public static String getAppName(Context context){
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // A missing label resource or any lookup error is caught below and returns null.
                int labelRes = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
                return context.getResources().getString(labelRes);
            }
        } catch (Exception e) {
        }
        return null;
    }

}
