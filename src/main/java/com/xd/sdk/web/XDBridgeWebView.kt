/*
 * WebView subclass that implements IBridgeWebView. It enables JavaScript, sets a tagged user agent
 * and routes handler calls and registrations to a WebBridgeController. Every constructor runs
 * init, which builds the controller and the bridge view and chrome clients that the delegate
 * setters plug into. The hosting Activity comes from the context itself or from a SoftReference
 * set in init or by attachActivity. destroy blanks the page, detaches the view, releases the
 * controller and drops the callback, so the instance is unusable afterward.
 */
package com.xd.sdk.web

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

import com.xd.sdk.common.utils.DeviceUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.callback.WebActionCallback
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import com.xd.sdk.web.bridge.IWebViewContainer
import com.xd.sdk.web.bridge.WebBridgeController
import com.xd.sdk.web.kit.BridgeWebChromeClient
import com.xd.sdk.web.kit.BridgeWebViewClient
import com.xd.sdk.web.kit.XDWebChromeClientDelegate
import com.xd.sdk.web.kit.XDWebViewClientDelegate

import java.lang.ref.SoftReference
import java.util.Locale

internal class XDBridgeWebView : WebView, IBridgeWebView {
    constructor(context: Context) : super(getFixedContextBelowAndroidN(context)) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        getFixedContextBelowAndroidN(context),
        attrs
    ) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        getFixedContextBelowAndroidN(
            context
        ), attrs, defStyleAttr
    ) {
        init()
    }

    /**
     * Soft, so the GC may clear it under memory pressure. providerActivity can therefore return
     * null even after attachActivity.
     */
    private var softReference: SoftReference<Activity>? = null
    /**
     * These lateinit fields are assigned in init, which each constructor calls after the property
     * initializers run.
     */
    private lateinit var controller: WebBridgeController
    private lateinit var bridgeChromeClient: BridgeWebChromeClient
    private lateinit var bridgeViewClient: BridgeWebViewClient
    private var mWebViewContainer: IWebViewContainer? = null
    private var webActionCallback: WebActionCallback? = null

    private fun init() {
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        // Third-party cookies are enabled for this web view instance only, not for every WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        //不允许WebView与HTTP混合使用
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        //允许访问文件
        settings.allowFileAccess = true
        // File access stays on, but scripts loaded from file URLs cannot read other file URLs or
        // any other origin.
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccessFromFileURLs = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.loadWithOverviewMode = true
        // Fixes page text at 100% whatever the system font scale is.
        settings.textZoom = 100
        settings.mediaPlaybackRequiresUserGesture = false
        // Built from the default user agent at this point, and setPreloadTag later edits this
        // value.
        settings.userAgentString = generateUserAgent()
        controller = WebBridgeController(this)

        bridgeViewClient = BridgeWebViewClient(controller)
        bridgeChromeClient = BridgeWebChromeClient()

        webViewClient = bridgeViewClient
        webChromeClient = bridgeChromeClient

        // Kept even though providerActivity reads an Activity context directly, so attachActivity
        // can replace it.
        if (context is Activity) {
            softReference = SoftReference(context as Activity)
        }
    }

    private fun generateUserAgent(): String {
        // Example with no configured region: "<default UA> Android/<os> XDSDK/7.3.3 (7030030;
        // cn)". Locale.US keeps lowercasing independent of the device locale.
        return StringBuilder().append(settings.userAgentString)
            .append(" Android/").append(DeviceUtils.getOSVersion())
            .append(" XDSDK/7.3.3 (7030030; ")
            .append(XDConfigManager.getInstance().xdConfig?.regionType?.lowercase(Locale.US) ?: "cn")
            .append(')')
            .toString()
    }

    override fun addJavascript(obj: Any, interfaceName: String) {
        addJavascriptInterface(obj, interfaceName)
    }

    override fun evaluate(script: String, obj: Any?) {
        // obj is ignored, and the script result is discarded because no value callback is passed.
        evaluateJavascript(script, null)
    }

    override fun callHandler(
        handler: String,
        data: Any?, callback: ((String) -> Unit)?,
    ) {
        // callback may be null. Handler dispatch and result delivery are left to the controller.
        controller.callHandler(handler, data, callback)
    }

    override fun registerHandler(handler: IWebFunction) {
        controller.registerHandler(handler)
    }

    override fun attachActivity(activity: Activity) {
        softReference = SoftReference(activity)
    }

    override fun providerActivity(): Activity? {
        // Checks the context first, then the soft reference, and returns null if neither holds an
        // Activity.
        return if (context is Activity) context as Activity else softReference?.get()
    }

    override fun providerWebViewContainer(): IWebViewContainer? {
        return mWebViewContainer
    }

    override fun setWebViewContainer(webViewContainer: IWebViewContainer?) {
        mWebViewContainer = webViewContainer
    }

    override fun setWebActionCallback(callback: WebActionCallback?) {
        webActionCallback = callback
    }

    override fun getWebActionCallback(): WebActionCallback? {
        return webActionCallback
    }

    fun setWebChromeClientDelegate(webChromeClientDelegate: XDWebChromeClientDelegate) {
        bridgeChromeClient.setDelegate(webChromeClientDelegate)
    }

    fun setWebViewClientDelegate(webViewClientDelegate: XDWebViewClientDelegate) {
        bridgeViewClient.setDelegate(webViewClientDelegate)
    }

    fun setPreloadTag() {
        // Drops the final ')' written by generateUserAgent and re-closes it, turning "(7030030;
        // cn)" into "(7030030; cn; preload)".
        settings.userAgentString =
            settings.userAgentString.substring(0, settings.userAgentString.length - 1) +
                    "; preload)"
    }

    override fun destroy() {
        // Loads a blank page first so the current page's scripts and media stop before teardown.
        loadUrl("about:blank")

        // Detaches from any parent ViewGroup, so a web view shown in a layout is removed before it
        // is destroyed.
        val parent = this.parent
        if (parent is ViewGroup) {
            parent.removeView(this)
        }

        // Disables JavaScript before the steps below so no further scripts run on this instance.
        settings.javaScriptEnabled = false
        stopLoading()
        clearMatches()
        clearHistory()
        clearDisappearingChildren()
        clearAnimation()
        removeAllViewsInLayout()
        removeAllViews()
        setWebChromeClient(null)
        softReference?.clear()
        softReference = null
        // Releases the controller before super.destroy, while the WebView is still valid.
        controller.release()
        super.destroy()

        // Cleared after super.destroy, so getWebActionCallback returns null from then on.
        webActionCallback = null
    }

    companion object {
        /**
         * Returns the given context unchanged on every API level.
         */
        private fun getFixedContextBelowAndroidN(context: Context): Context {
            return context
        }
    }
}
