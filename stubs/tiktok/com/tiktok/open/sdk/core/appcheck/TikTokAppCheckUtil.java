// Stand-in for the TikTok open SDK (com.tiktok.open.sdk), which the registry does not serve:
// whether a TikTok app (com.zhiliaoapp.musically or com.ss.android.ugc.trill) is installed.
package com.tiktok.open.sdk.core.appcheck;

import android.content.Context;
import android.content.pm.PackageManager;

public class TikTokAppCheckUtil {
    public static final String[] TIKTOK_PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};

    /** The installed TikTok package, or null. */
    public static String installedPackage(Context context) {
        for (String pkg : TIKTOK_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    public static boolean isTikTokAppInstalled(Context context) {
        return installedPackage(context) != null;
    }
}
