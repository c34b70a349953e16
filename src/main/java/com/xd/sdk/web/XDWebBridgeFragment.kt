/*
 * Shows a full-screen dialog that hosts a bridge web view, loads a URL from its arguments and sets
 * its own look from that URL's query parameters. newInstance packs the URL, a bridge function name
 * and JSON data into the arguments and keeps the callback. initView binds the views, installs the
 * client delegates, then loads the page and fits the title bar to the system insets. Page events
 * switch the loading spinner and the error view through one shared error flag. Bridge messages go
 * through providerJsBridgeData to the close-button, navigation, close-page, background and
 * game-message handlers. File picks come back through onActivityResult to the stored
 * ValueCallback.
 */
package com.xd.sdk.web

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.gson.reflect.TypeToken
import com.xd.sdk.common.R
import com.xd.sdk.common.base.gone
import com.xd.sdk.common.base.invisible
import com.xd.sdk.common.base.visible
import com.xd.sdk.common.callback.WebActionCallback
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.ui.BaseDialogFragment
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.web.bean.WebParams
import com.xd.sdk.web.bridge.IWebViewContainer
import com.xd.sdk.web.function.UiWebFunction
import com.xd.sdk.web.kit.ColorUtil
import com.xd.sdk.web.kit.XDWebChromeClientDelegate
import com.xd.sdk.web.kit.XDWebViewClientDelegate

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * initView hands this fragment to the web view as its container, and the overridden
 * providerJsBridgeData receives bridge calls by function name.
 */
class XDWebBridgeFragment : BaseDialogFragment(), IWebViewContainer {

    private var webView: XDBridgeWebView? = null
    private var rlRootLayout: RelativeLayout? = null
    private var flContentContainer: FrameLayout? = null
    private var vNav: View? = null
    private var titleBar: LinearLayout? = null
    private var tvInTitle: TextView? = null
    private var ivInTitleBack: ImageButton? = null
    private var ivInTitleClose: ImageButton? = null
    private var llErrorView: LinearLayout? = null
    /**
     * Cleared when a page starts, set by onReceivedError, and read in onPageFinished to decide
     * whether the error view stays up.
     */
    private var isReceivedError = false
    /**
     * Set only in newInstance and never written to the arguments bundle, so it is null on any
     * instance not built through newInstance.
     */
    private var webActionCallback: WebActionCallback? = null

    // 文件上传回调
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // 加载动画开关
    private var loadingEnable = false

    // 延迟关闭按钮
    private var handleCloseBtnDisposable: Disposable? = null

    /**
     * Emits visible=true; handlerCloseButtonAction delays this emission by the requested seconds
     * and feeds it back to itself, so a hidden close button reappears after the timeout.
     */
    private val handleCloseBtnFallbackObservable: Observable<JSONObject> by lazy {
        val data = JSONObject()
        data.put("visible", true)
        Observable.just(data)
    }

    // title bar 原始 padding
    private val titleBarOriginPaddingArray: IntArray by lazy {
        // -1 marks that the title bar's own padding has not been captured yet; slots are left,
        // top, right, bottom.
        IntArray(4) { -1 }
    }

    /**
     * Normalized form of the loaded URL; errorReload reads xdClose from it again when retrying.
     */
    private var initialUrl = ""

    override fun getLayoutResId(): Int {
        return R.layout.fragment_bridge_web
    }

    override fun initView(view: View) {
        this.rlRootLayout = view.findViewById(R.id.rl_root_container)
        this.vNav = view.findViewById(R.id.v_nav)
        this.titleBar = view.findViewById(R.id.title_bar)
        this.tvInTitle = titleBar?.findViewById(R.id.tv_title)
        // The back button starts gone and is shown only when handlerNavigationAction gets
        // visible=true.
        this.ivInTitleBack = titleBar?.findViewById<ImageButton>(R.id.iv_back)?.apply {
            visibility = View.GONE
            setOnClickListener {
                onDialogBackPressed()
            }
        }
        this.ivInTitleClose = titleBar?.findViewById<ImageButton>(R.id.iv_close)?.apply {
            visibility = View.GONE
            setOnClickListener {
                dismissWithCallback()
            }
        }

        this.flContentContainer = view.findViewById(R.id.fl_content_container)

        this.llErrorView = view.findViewById(R.id.ll_error_view)
        // Tapping anywhere on the error view retries the load.
        llErrorView?.setOnClickListener {
            errorReload()
        }
        view.findViewById<TextView>(R.id.tv_error_tips)?.apply {
            text = getLocalizedString(R.string.tds_loading_error_retry)
        }

        webView = view.findViewById<XDBridgeWebView>(R.id.containerWebView)?.apply {
            setBackgroundColor(Color.TRANSPARENT)

            // 设置容器的回调，这里不一定会实现容器所有的接口
            setWebViewContainer(this@XDWebBridgeFragment)
            // 绑定 activity
            activity?.let {
                attachActivity(it)
            }
            // 设置 WebViewClient 的回调，这里不一定会实现 client 的所有接口
            setWebViewClientDelegate(object : XDWebViewClientDelegate() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // A new load starts clean, so one failed page does not keep the error view up
                    // for a later successful one.
                    isReceivedError = false
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // onPageFinished can still run after a failed load; the flag keeps the error
                    // view up in that case instead of hiding it.
                    hideLoading()
                    if (isReceivedError) {
                        showErrorView()
                    } else {
                        hideErrorView()
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    hideLoading()
                    isReceivedError = true
                    showErrorView()
                }
            })
            // 设置 WebChromeClient 的回调，这里不一定会实现 client 所有的接口，比如这里只实现文件上传的回调
            setWebChromeClientDelegate(object : XDWebChromeClientDelegate() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: WebChromeClient.FileChooserParams?
                ): Boolean {
                    return handleWebFileChooser(webView, filePathCallback, fileChooserParams)
                }
            })
            // The callback is read at this point, so it must already be set, which newInstance
            // does before the view is created.
            setWebActionCallback(this@XDWebBridgeFragment.webActionCallback)
        }

        // Runs after all views are bound, because the URL handling sets their visibility, text and
        // background.
        handlerParams()
        fitsWindowStyle()
    }

    override fun setupDialogSize(width: Int, height: Int) {
        // Ignores the requested size and passes -1, the value of MATCH_PARENT, for both sides, so
        // the dialog always fills the window.
        super.setupDialogSize(-1, -1)
    }

    private fun fitsWindowStyle() {
        dialog?.window?.also { window ->
            WindowCompat.getInsetsController(window, window.decorView)?.hide(WindowInsetsCompat.Type.systemBars())

            val lp = window.attributes
            // Zero dim keeps whatever is behind the dialog undimmed.
            window.setDimAmount(0f) // 背景变灰的程度
            window.attributes = lp
        }

        titleBar?.also { titleBar ->
            ViewCompat.setOnApplyWindowInsetsListener(titleBar) { _, windowInsetsCompat ->
                calculateTitleBarHeight()

                val insets = windowInsetsCompat.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                )

                // For example, an original top padding of 8 and a status bar inset of 24 give a
                // top padding of 32; the bottom never takes an inset.
                setTitleBarPadding(insets.left, insets.top, insets.right, 0)

                // The insets are returned unconsumed, so child views still receive them.
                windowInsetsCompat
            }
        }
    }

    private fun calculateTitleBarHeight() {
        // Only the first slot is checked, because all four are filled together.
        if (titleBarOriginPaddingArray[0] == -1) {
            titleBar?.also {
                titleBarOriginPaddingArray[0] = it.paddingLeft
                titleBarOriginPaddingArray[1] = it.paddingTop
                titleBarOriginPaddingArray[2] = it.paddingRight
                titleBarOriginPaddingArray[3] = it.paddingBottom
            }
        }
    }

    private fun setTitleBarPadding(paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) {
        titleBar?.setPadding(
            titleBarOriginPaddingArray[0] + paddingLeft,
            titleBarOriginPaddingArray[1] + paddingTop,
            titleBarOriginPaddingArray[2] + paddingRight,
            titleBarOriginPaddingArray[3] + paddingBottom
        )
    }

    private fun showLoading() {
        // loadingEnable is false until handleUrlParams reads xdLoading, which happens before the
        // first load calls this.
        if (loadingEnable) {
            showLoading(activity)
        }
    }

    private fun hideLoading() {
        // Dismisses without checking loadingEnable, so it is harmless when no spinner was shown.
        LoadingManager.dismissLoading()
    }

    override fun onDialogBackPressed() {
        // 如果 webview 可以返回上一页，则执行 webview 的返回上一页。
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            dismissWithCallback()
        }
    }

    /**
     * Names that match no branch are ignored. gameMessage turns the JSON into a Map through Gson
     * and reports it as action code 1.
     */
    override fun providerJsBridgeData(functionName: String, data: JSONObject) {
        if (functionName == UiWebFunction.CloseButtonWebFunction.name) {
            handlerCloseButtonAction(data)
        } else if (functionName == UiWebFunction.NavigationWebFunction.name) {
            handlerNavigationAction(data)
        } else if (functionName == UiWebFunction.ClosePageWebFunction.name) {
            dismissWithCallback(data)
        } else if (functionName == UiWebFunction.BackgroundColorWebFunction.name) {
            handlerBackgroundColorAction(data)
        } else if (functionName == "gameMessage") {
            webActionCallback?.also { callback ->
                val params = GsonUtils.getGson().fromJson<Map<String, Any>?>(
                    data.toString(),
                    object : TypeToken<Map<String, Any>>() {}.type
                )
                callback.onAction(1, params)
            }
        }
    }

    private fun showErrorView() {
        // Stops any pending timer, so the close button is shown now and no later emission changes
        // it while the error page is up.
        handleCloseBtnDisposable?.dispose()
        ivInTitleClose?.apply {
            visible(this)
        }
        llErrorView?.apply {
            visible(this)
        }
        webView?.apply {
            gone(this)
        }
    }

    private fun hideErrorView() {
        llErrorView?.apply {
            gone(this)
        }
        webView?.apply {
            visible(this)
        }
    }

    /**
     * Restores the close button from the xdClose parameter of the first URL, reloads, hides the
     * error view and shows loading; the web view stays gone until onPageFinished calls
     * hideErrorView.
     */
    private fun errorReload() {
        val jsonObject = JSONObject()
        val uri = Uri.parse(initialUrl)
        // A missing xdClose counts as true; a value of false or 0 hides the button.
        jsonObject.put("visible", uri.getBooleanQueryParameter("xdClose", true))
        handlerCloseButtonAction(jsonObject)

        webView?.reload()

        llErrorView?.apply {
            gone(this)
        }
        showLoading()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == WEB_FILE_CHOOSER_REQUEST_CODE) {
            // 判断结果是否正常
            if (data != null && resultCode == Activity.RESULT_OK) {
                // A single pick arrives in data and several picks arrive in clipData; both are
                // merged.
                val results = getClipDataUris(data).toTypedArray()
                filePathCallback?.onReceiveValue(results)
            } else {
                // Passing null tells the web view the chooser was cancelled.
                filePathCallback?.onReceiveValue(null)
            }
            // Cleared so each chooser callback gets at most one value.
            filePathCallback = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onDestroy() {
        // The web view is destroyed and the timer disposed before super, so no delayed emission
        // reaches the views afterwards.
        webView?.destroy()
        handleCloseBtnDisposable?.dispose()

        super.onDestroy()
        filePathCallback = null
    }

    /**
     * An invalid or unparsable URL closes the dialog at once, reporting action code 0 with no
     * data.
     */
    private fun handlerParams() {
        arguments?.also { bundle ->
            // 加载webview
            bundle.getString(URL)?.also { url ->
                if (!URLUtil.isValidUrl(url)) {
                    XDLogger.w("invalid url: $url")
                    dismissWithCallback()
                    return
                }

                val uri = try {
                    url.toUri()
                } catch (e: Throwable) {
                    XDLogger.w("parse url error: ${e.message}")
                    dismissWithCallback()
                    return
                }

                // initialUrl is set before handleUrlParams runs, so errorReload can later read the
                // same parameters.
                initialUrl = uri.toString()
                // 处理 url 中的参数
                handleUrlParams(uri)
                // 加载 webview
                showLoading()
                // Loads the original string, not the normalized uri.
                webView?.loadUrl(url)
            }

            // 发送参数给 webview
            bundle.getString(FUNCTION_NAME)?.also { functionName ->
                webView?.callHandler(functionName, bundle.getString(DATA), null)
            }
        }
    }

    private fun handleUrlParams(uri: Uri) {
        // set bg color
        try {
            // With no xdBgColor the fallback F2F2F2 is used; ColorUtil turns it into a string for
            // Color.parseColor. Any failure is logged and leaves the background as it was.
            val colorString = uri.getQueryParameter("xdBgColor") ?: "F2F2F2"
            val formatColorString = ColorUtil.colorString2ARGBFormat(colorString)
            rlRootLayout?.also {
                it.setBackgroundColor(Color.parseColor(formatColorString))
            }
        } catch (e: Throwable) {
            XDLogger.w("handleUrlParams error: ${e.message}")
        }

        // set close
        val jsonObject = JSONObject()
        jsonObject.put("visible", uri.getBooleanQueryParameter("xdClose", true))
        handlerCloseButtonAction(jsonObject)

        // set loading
        loadingEnable = uri.getBooleanQueryParameter("xdLoading", true)

        // set title
        val navJsonObject = JSONObject()
        // A missing xdNav counts as true. A missing xdTitle puts null, which org.json treats as
        // removing the key, so optString later sets an empty title.
        navJsonObject.put("visible", uri.getBooleanQueryParameter("xdNav", true))
        navJsonObject.put("title", uri.getQueryParameter("xdTitle"))
        handlerNavigationAction(navJsonObject)
    }

    private fun handlerBackgroundColorAction(data: JSONObject) {
        try {
            // Errors while formatting or parsing are logged and the background is left unchanged.
            val colorString = data.optString("backgroundColor")
            val formatColorString = ColorUtil.colorString2ARGBFormat(colorString)
            rlRootLayout?.also {
                it.setBackgroundColor(Color.parseColor(formatColorString))
            }
        } catch (e: Throwable) {
            XDLogger.w("setBackgroundColor error: ${e.message}")
        }
    }

    private fun handlerNavigationAction(data: JSONObject) {
        // A message without visible is read as false and hides the navigation.
        val visible = data.optBoolean("visible", false)
        if (visible) {
            vNav?.apply {
                visible(this)
            }
            ivInTitleBack?.apply {
                visible(this)
            }
            tvInTitle?.apply {
                visible(this)
            }
        } else {
            vNav?.apply {
                gone(this)
            }
            ivInTitleBack?.apply {
                invisible(this)
            }
            tvInTitle?.apply {
                invisible(this)
            }
        }
        tvInTitle?.text = data.optString("title")
    }

    private fun handlerCloseButtonAction(data: JSONObject) {
        handleCloseBtnDisposable?.dispose()

        // optBoolean defaults to false and the delay defaults to 3 seconds; for
        // {"visible":false,"duration":5} the button hides now and shows after 5 seconds.
        val visible = data.optBoolean("visible")
        val duration = data.optInt("duration", DEFAULT_CLOSE_BUTTON_DURATION).toLong()
        if (visible) {
            ivInTitleClose?.apply {
                visible(this)
            }
        } else {
            ivInTitleClose?.apply {
                invisible(this)
            }
        }
        // 倒计时结束后显示关闭按钮，重复调用时会取消之前的倒计时
        handleCloseBtnDisposable = handleCloseBtnFallbackObservable.delay(duration, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { fallbackCloseJson ->
                handlerCloseButtonAction(fallbackCloseJson)
            }
    }

    /**
     * Converts bridge data to a Map through Gson, or passes null when the user closed the dialog.
     * The callback gets action code 0 before dismissal.
     */
    private fun dismissWithCallback(data: JSONObject? = null) {
        webActionCallback?.also { callback ->
            val params: Map<String, Any>? = if (data == null) {
                null
            } else {
                GsonUtils.getGson().fromJson(data.toString(), object : TypeToken<Map<String, Any>>() {}.type)
            }
            callback.onAction(0, params)
        }
        // Posted to the root view so the dismiss runs after the current callback returns; allowing
        // state loss avoids an exception if state was already saved.
        rlRootLayout?.post {
            dismissAllowingStateLoss()
        }
    }

    private fun handleWebFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Kept for onActivityResult, which invokes it with the picked URIs or null.
        this.filePathCallback = filePathCallback

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        val acceptTypes = fileChooserParams?.acceptTypes?.filter { it.isNotBlank() }.orEmpty()
        intent.putExtra(Intent.EXTRA_MIME_TYPES, if (acceptTypes.isEmpty()) arrayOf("*/*") else acceptTypes.toTypedArray())
        intent.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            fileChooserParams != null && fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        )
        // The wide type lets the MIME types extra narrow what the picker offers.
        intent.setType("*/*")

        try {
            startActivityForResult(intent, WEB_FILE_CHOOSER_REQUEST_CODE)
            // Returning true tells the web view this fragment will answer the callback; false
            // means the picker could not be started.
            return true
        } catch (e: Throwable) {
            XDLogger.e("handle file chooser error: ${e.message}")
            return false
        }
    }

    private fun getClipDataUris(intent: Intent): List<Uri> {
        // LinkedHashSet drops duplicates and keeps their order, so a URI present both in data and
        // as the first clip item is listed once.
        val result = LinkedHashSet<Uri>()
        if (intent.data != null) {
            result.add(intent.data!!)
        }
        val clipData = intent.clipData
        if (clipData == null && result.isEmpty()) {
            // With no data and no clip items the result is an empty array, not null.
            return emptyList()
        } else if (clipData != null) {
            for (i in 0..<clipData.itemCount) {
                val uri = clipData.getItemAt(i).uri
                if (uri != null) {
                    result.add(uri)
                }
            }
        }
        return ArrayList(result)
    }

    companion object {
        const val TAG = "XDWebBridgeFragment"

        private const val URL = "url"
        private const val FUNCTION_NAME = "functionName"
        private const val DATA = "data"

        /**
         * Measured in seconds by the delay in handlerCloseButtonAction.
         */
        private const val DEFAULT_CLOSE_BUTTON_DURATION = 3

        /**
         * Matches the chooser result in onActivityResult.
         */
        private const val WEB_FILE_CHOOSER_REQUEST_CODE = 1111

        /**
         * The data is serialized to a JSON string for the bundle. A null function name means no
         * bridge call is made after loading.
         */
        fun newInstance(webParams: WebParams, callback: WebActionCallback?): XDWebBridgeFragment {
            val fragment = XDWebBridgeFragment()
            val bundle = Bundle()
            bundle.putString(URL, webParams.url)
            bundle.putString(FUNCTION_NAME, webParams.functionName)
            bundle.putString(DATA, GsonUtils.obj2Json(webParams.data))
            fragment.arguments = bundle
            fragment.webActionCallback = callback
            return fragment
        }
    }
}
