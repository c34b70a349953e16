// Stand-in for the TapTap SDK v3 game helpers (the maker's SDK): finds the installed TapTap client.
package com.tds.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class TapGameUtil {
    private static final String[] CLIENT_PACKAGES = {"com.taptap", "com.taptap.global"};

    public static boolean isTapTapInstalled(Context context) {
        return installedClient(context) != null;
    }

    /** The package of the installed TapTap client, or null. */
    public static String installedClient(Context context) {
        for (String pkg : CLIENT_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException e) {
                // not this one
            }
        }
        return null;
    }
}
