/*
 * Binds to the Custom Tabs service of the browser that CustomTabUtils picks, keeps the connected
 * client, and warms it up on connect. The session getter creates a session from that client on
 * first use and caches it. mayLaunchUrl uses that session to preload links. bindCustomTabsService
 * must run first: until the service connects, session is null and mayLaunchUrl returns false. A
 * disconnect or unbindCustomTabsService clears the client and the session, so the next bind starts
 * over.
 */
package com.xd.sdk.common.cct

import android.app.Activity
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.xd.sdk.common.utils.XDLogger

/**
 * 连接浏览器的 Custom Tabs 服务，连接后可预加载链接
 */
class CCTActivityHelper {

    interface IConnectionCallback {
        fun onCustomTabsConnected()

        fun onCustomTabsDisconnected()
    }

    private var client: CustomTabsClient? = null
    private var connection: CustomTabsServiceConnection? = null
    private var customTabsSession: CustomTabsSession? = null
    private var connectionCallback: IConnectionCallback? = null

    /**
     * 未连接服务时为 null
     */
    val session: CustomTabsSession?
        get() {
            // The session is created once per connected client. Disconnect and unbind reset it to
            // null, so the next read after reconnecting builds a fresh one.
            if (customTabsSession == null) {
                customTabsSession = client?.newSession(null)
            }
            return customTabsSession
        }

    fun setConnectionCallback(connectionCallback: IConnectionCallback?) {
        this.connectionCallback = connectionCallback
    }

    fun bindCustomTabsService(activity: Activity) {
        // An already connected client makes a second bind a no-op.
        if (client != null) return
        // With no browser that supports Custom Tabs, nothing is bound and connection stays null.
        val packageName = CustomTabUtils.getChromePackage() ?: return
        val serviceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                this@CCTActivityHelper.client = client
                // warmup asks the browser to start its process ahead of the first launch.
                client.warmup(0L)
                connectionCallback?.onCustomTabsConnected()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Clearing the cached session along with the client keeps the session getter from
                // handing out a session that belongs to a dead service.
                client = null
                customTabsSession = null
                connectionCallback?.onCustomTabsDisconnected()
            }
        }
        connection = serviceConnection
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection)) {
            XDLogger.w("bind custom tabs service of $packageName failed")
            // With connection reset, a later unbindCustomTabsService returns early instead of
            // unbinding a service that never bound.
            connection = null
        }
    }

    fun unbindCustomTabsService(activity: Activity) {
        val serviceConnection = connection ?: return
        // runCatching swallows any exception unbindService throws, so state is still cleared
        // below.
        runCatching { activity.unbindService(serviceConnection) }
        client = null
        customTabsSession = null
        connection = null
    }

    fun mayLaunchUrl(uri: Uri, extras: Bundle?, otherLikelyBundles: List<Bundle>?): Boolean {
        // Returns false when the service is not connected and no session exists.
        return session?.mayLaunchUrl(uri, extras, otherLikelyBundles) ?: false
    }
}
