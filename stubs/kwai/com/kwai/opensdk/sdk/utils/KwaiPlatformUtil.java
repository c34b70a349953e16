// Stand-in for the Kuaishou open SDK's app lookup (com.kwai.opensdk.sdk): see KwaiOpenAPI.
package com.kwai.opensdk.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class KwaiPlatformUtil {
    /** The package of a platform name: "kwai_app" is Kuaishou, "nebula_app" its lite edition. */
    public static String getPlatformPackageName(String platform) {
        if ("kwai_app".equals(platform)) return "com.smile.gifmaker";
        if ("nebula_app".equals(platform)) return "com.kuaishou.nebula";
        return null;
    }

    /** The platforms, in the order given, whose app is installed. */
    public static ArrayList<String> validateAppInstalled(Context context, String... platforms) {
        ArrayList<String> installed = new ArrayList<>();
        for (String platform : platforms) {
            String pkg = getPlatformPackageName(platform);
            if (pkg == null) continue;
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                installed.add(platform);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return installed;
    }
}
