/*
 * Shows a web captcha in a dialog and reports the outcome to a listener supplied by the caller.
 * initView wires up the views and subscribes to messages that the page posts through the JS
 * delegate. It then loads the captcha URL and hides the close button behind a timer. Every
 * message, including the timer's own fallback message, is handled by handleJSCallbackData on the
 * main thread. A load error blanks the page and shows a retry view that reloads the same URL, and
 * the page's loaded message hides that view again. Success passes the page's data string to the
 * listener and closes the dialog, while a back press reports a CancellationException failure.
 */
package com.xd.sdk.common.ui

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xd.sdk.common.R
import com.xd.sdk.common.base.gone
import com.xd.sdk.common.base.visible
import com.xd.sdk.common.net.HostManager
import com.xd.sdk.common.net.config.ApiEndpoint
import com.xd.sdk.common.utils.CurrentSessionDataManager
import com.xd.sdk.common.utils.DeviceUtils
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.JsWebViewClientDelegate
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.WebViewConfigImpl
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.common.widget.TDSWebView
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.core.ui.BaseDialogFragment
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class CaptchaDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "CaptchaDialogFragment"

        /**
         * The scene goes into the arguments bundle and is read back by loadCaptcha, but the
         * listener is kept only in a field.
         */
        fun newInstance(captchaScene: String, onCaptchaResultListener: ICaptchaResultListener): CaptchaDialogFragment {
            val dialogFragment = CaptchaDialogFragment()
            val bundle = Bundle()
            bundle.putString("captchaScene", captchaScene)
            dialogFragment.arguments = bundle
            dialogFragment.onCaptchaResultListener = onCaptchaResultListener
            return dialogFragment
        }

        /**
         * These are the values the page sends in the name field; the fallback name is produced
         * only locally, by the close-button timer.
         */
        private const val URL_PATH = "captcha"
        private const val ACTION_LOADED = "action_loaded"
        private const val ACTION_CAPTCHA_SUCCESS = "action_captchaSuccess"
        private const val ACTION_HANDLE_CLOSE_BTN = "action_handleCloseButton"
        private const val CUSTOMER_ACTION_HANDLE_CLOSE_BTN_FALLBACK = "action_handleCloseButtonFallback"
    }

    /**
     * Emits the same message object each time it is subscribed, asking for the close button to be
     * shown, and it is handled exactly like a request from the page.
     */
    private val handleCloseBtnFallbackObservable: Observable<JSONObject> by lazy {
        Observable.just(
            JSONObject()
                .put("name", CUSTOMER_ACTION_HANDLE_CLOSE_BTN_FALLBACK)
                .put("data", JSONObject().put("isShow", true))
        )
    }

    override fun getLayoutResId(): Int = R.layout.dialog_captcha

    private var webView: TDSWebView? = null
    private val jsDelegate: WebViewConfigImpl by lazy { CaptchaJsDelegate(this) }
    private var captchaScene: String? = null
    private val disposable = CompositeDisposable()
    /**
     * Holds only the current close-button timer, so a new request can cancel the previous one.
     */
    private var handleCloseBtnDisposable: Disposable? = null

    // 关闭按钮
    private var ivClose: ImageView? = null

    // 加载CAPTCHA出错时显示内容
    private var llErrorView: LinearLayout? = null
    private var tvErrorTips: TextView? = null

    private var onCaptchaResultListener: ICaptchaResultListener? = null

    override fun onDialogBackPressed() {
        // A back press counts as cancellation, so the listener receives a failed Result, passed as
        // Any.
        onCaptchaResultListener?.onCaptchaResult(Result.failure<String>(CancellationException("User cancel the captcha dialog.")))
        super.onDialogBackPressed()
    }

    override fun initView(view: View) {
        webView = view.findViewById(R.id.web_container)
        ivClose = view.findViewById<ImageView>(R.id.iv_close)?.apply {
            setOnClickListener {
                onCaptchaResultListener?.onCaptchaResult(Result.failure<String>(CancellationException("User cancel the captcha dialog.")))
                dismissAllowingStateLoss()
            }
        }
        llErrorView = view.findViewById<LinearLayout>(R.id.ll_error_view)?.apply {
            setOnClickListener {
                showLoading(activity)
                loadCaptcha()
            }
        }
        tvErrorTips = view.findViewById<TextView>(R.id.tv_error_tips)?.apply {
            text = Res.getStringValue(activity, "tds_network_error_retry")
        }

        webView?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            jsDelegate.configure(this, object : JsWebViewClientDelegate() {
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // Blanking the page keeps the WebView's own error content out of view behind
                    // the retry layout.
                    view?.loadUrl("about:blank")
                    llErrorView?.visible()
                    LoadingManager.dismissLoading()
                }
            })
        }
        addObserver()
        loadCaptcha()
        // The button starts hidden, and unless the page says otherwise the fallback shows it after
        // 3000 ms.
        handleCloseButton(isShow = false, duration = 3000)
    }

    private fun addObserver() {
        // Messages are moved to the main thread before they touch any views, and the subscription
        // is cleared in onDestroy.
        jsDelegate.jsDataSubject.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { jsonObj ->
                handleJSCallbackData(jsonObj)
            }.let { disposable.add(it) }
    }

    private fun handleJSCallbackData(jsonObj: JSONObject?) {
        jsonObj ?: return
        // Messages with unknown names are ignored.
        when (jsonObj.optString("name")) {
            CUSTOMER_ACTION_HANDLE_CLOSE_BTN_FALLBACK,
            ACTION_HANDLE_CLOSE_BTN -> {
                jsonObj.optJSONObject("data")?.let { data ->
                    val isShow = data.optBoolean("isShow", true)
                    // Missing fields default to showing the button, and the duration only matters
                    // when isShow is false. For example, isShow false with duration 5000 hides the
                    // button and shows it 5 s later, while isShow true shows it at once and
                    // cancels any pending timer.
                    val duration = data.optLong("duration", 3000)
                    handleCloseButton(isShow, duration)
                } ?: XDLogger.e("handle close button parse jsonStr error: data is null.")
            }
            ACTION_LOADED -> {
                // 显示验证码页面
                LoadingManager.dismissLoading()
                // 初始隐藏错误页面
                llErrorView?.gone()
            }
            ACTION_CAPTCHA_SUCCESS -> {
                val data = jsonObj.optString("data") ?: ""
                onCaptchaResultListener?.onCaptchaResult(Result.success(data))
                dismissAllowingStateLoss()
            }
        }
    }

    private fun loadCaptcha() {
        // The scene is read from the arguments once and reused on retries.
        if (captchaScene == null) captchaScene = arguments?.getString("captchaScene")
        // The session id is looked up by service name, and any failure during that lookup yields
        // an empty string.
        val loggerSessionId = runCatching {
            IscServiceManager.getService("XDAccount")
                .getMethod("getLoginLoggerEventSessionId")
                .call() as String?
        }.getOrDefault("")
        // path() replaces whatever path the host URL carries with the captcha path; the query then
        // adds the scene, client, device, app and language details.
        val targetUrl = Uri.parse(getCaptchaHost()).buildUpon()
            .path(URL_PATH)
            .appendQueryParameter("scene", captchaScene ?: "")
            .appendQueryParameter("clientId", XDConfigManager.getInstance().xdClientId)
            .appendQueryParameter("platform", "Android")
            .appendQueryParameter("eventSessionId", loggerSessionId)
            .appendQueryParameter("deviceId", CurrentSessionDataManager.getInstance().guestUniqueID)
            .appendQueryParameter("os", "Android")
            .appendQueryParameter("appVersion", DeviceUtils.getPackageVersion(activity))
            .appendQueryParameter("language", Locale.getDefault().language)
            .appendQueryParameter("sdkLang", Res.getLang())
            .appendQueryParameter("sdkVer", "7.3.3")
            .build()
        // The loading indicator stays until the page sends its loaded message or a load error
        // occurs.
        showLoading(activity)
        val url = targetUrl.toString()
        if (EnvHelper.isLogDebuggable()) XDLogger.d("loadCaptchaView: targetUrl: $url")
        webView?.loadUrl(url)
    }

    private fun handleCloseButton(isShow: Boolean, duration: Long) {
        // Cancelling first keeps at most one timer alive, so an earlier delay cannot override a
        // newer request.
        handleCloseBtnDisposable?.dispose()
        if (isShow) {
            ivClose?.visible()
        } else {
            ivClose?.gone()

            // 若 JS 端未调用 ACTION_HANDLE_CLOSE_BTN，则在 duration 毫秒后显示关闭按钮
            handleCloseBtnDisposable = handleCloseBtnFallbackObservable
                .delay(duration, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { jsonObj ->
                    handleJSCallbackData(jsonObj)
                }
        }

    }

    private fun getCaptchaHost(): String? {
        return HostManager.getReplacedHost(ApiEndpoint.LOGIN.getByRegionType())
    }

    override fun onDestroy() {
        // The web view is destroyed and released here; after the superclass runs, the timer and
        // the message subscriptions are disposed.
        webView?.destroy()
        webView = null
        super.onDestroy()
        handleCloseBtnDisposable?.dispose()
        disposable.clear()
    }

    /**
     * onCaptchaResult receives a Kotlin Result as Any: a success carries the page's data string,
     * and a failure carries a CancellationException.
     */
    interface ICaptchaResultListener {
        fun onCaptchaResult(captcha: Any)
    }

}
