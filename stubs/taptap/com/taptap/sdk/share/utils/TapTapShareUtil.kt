// Stand-in for the TapTap SDK v4 share helpers (the maker's SDK): whether a TapTap client is
// installed on the device.
package com.taptap.sdk.share.utils

import android.content.Context
import android.content.pm.PackageManager

object TapTapShareUtil {
    fun checkTapTapInstall(context: Context): Boolean = installedClient(context) != null

    /** The package of the installed TapTap client, or null. */
    internal fun installedClient(context: Context): String? = listOf("com.taptap", "com.taptap.global").firstOrNull {
        try {
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
