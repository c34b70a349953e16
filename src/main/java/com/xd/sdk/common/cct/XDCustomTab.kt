/*
 * Opens a URL in a Custom Tab tied to an optional session. It reports launch success as a boolean
 * instead of letting exceptions escape.
 */
package com.xd.sdk.common.cct

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession
import com.xd.sdk.common.utils.XDLogger

/**
 * 以 Custom Tab 打开链接；packageName 为 null 时由系统选择浏览器
 */
open class XDCustomTab(private val url: String, private val session: CustomTabsSession?) {

    /**
     * @return 没有能打开链接的应用时为 false
     */
    fun openCustomTab(activity: Activity, packageName: String?): Boolean {
        return try {
            // A null session builds a tab that is not linked to any warmed-up connection.
            val customTabsIntent = CustomTabsIntent.Builder(session).setShowTitle(true).build()
            // Setting the package sends the intent to that one browser; if it cannot handle the
            // URL, the launch throws and the method returns false.
            packageName?.let { customTabsIntent.intent.setPackage(it) }
            customTabsIntent.launchUrl(activity, Uri.parse(url))
            true
        } catch (e: Exception) {
            XDLogger.w("open custom tab failed: ${e.message}")
            false
        }
    }
}
