/*
 * Shows the user's personal-info web page in a WebView after a one-time auth code is obtained.
 * initView sets up the WebView client, subscribes to the view model's state stream, and then asks
 * for a data load. A LoadTokenSessionWeb state builds a bridge script from the code and loads a
 * page URL made from the region endpoint plus role-info query parameters. The script runs when
 * each page starts and again when it finishes, filling the page's window._xd_jsbridge.env. The
 * loading indicator and the error view follow both the page callbacks and the view-model states,
 * and errorReload starts a new load.
 */
package com.xd.sdk.account.v2.ui.userdashboard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebView
import androidx.core.net.toUri
import com.xd.sdk.common.base.gone
import com.xd.sdk.common.base.visible
import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.entities.toQueryParameterMap
import com.xd.sdk.common.net.HostManager
import com.xd.sdk.common.net.config.ApiEndpoint
import com.xd.sdk.common.ui.XDWebViewActivity
import com.xd.sdk.common.utils.CurrentSessionDataManager
import com.xd.sdk.common.utils.DeviceUtils
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.JsWebViewClientDelegate
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.WebViewConfigImpl
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import org.json.JSONObject


class
UserDashboardActivity : XDWebViewActivity() {

    companion object {
        const val TAG = "UserDashboardActivity"
        private const val URL_PATH = "personal-info"

        private const val EXTRA_ROLE_INFO = "extra_role_info"

        /**
         * When roleInfo is null no extra is stored, so the page URL later carries no role query
         * parameters.
         */
        fun launchActivity(context: Context, roleInfo: RoleInfo?) {
            val intent = Intent(context, UserDashboardActivity::class.java)
            roleInfo?.let {
                intent.putExtra(EXTRA_ROLE_INFO, it)
            }
            context.startActivity(intent)
        }


    }

    // This stays null until the first LoadTokenSessionWeb state arrives. While it is null, the
    // page callbacks inject nothing.
    private var authCodeJs: String? = null
    // This is created lazily on first use in initView. Its jsDataSubject is also subscribed in
    // addViewStateObserver.
    private val jsDelegate: WebViewConfigImpl by lazy { object : WebViewConfigImpl(this@UserDashboardActivity) {} }
    private val mViewModel: UserDashboardViewModel by lazy { UserDashboardViewModel() }
    // This holds the state and JS-data subscriptions so that onDestroy can drop them together.
    private val disposable = CompositeDisposable()

    override fun initView() {
        super.initView()
        // If webView is null, no client is configured, but the observer is still added and the
        // load is still requested.
        webView?.let {
            jsDelegate.configure(it, object : JsWebViewClientDelegate() {
                private var pageLoadFailed = false

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    pageLoadFailed = false
                    showLoading()
                    // The script is run at page start, before the page's own scripts have finished
                    // loading.
                    authCodeJs?.let {
                        view?.evaluateJavascript(it) { value -> XDLogger.i("evaluate value: $value") }
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // 关闭loading效果
                    LoadingManager.dismissLoading()

                    if (!pageLoadFailed) llErrorView?.let {
                        it.gone()
                    }

                    // 注入xd_jsbridge
                    authCodeJs?.let {
                        // Passing the javascript: URL to loadUrl runs the same script again once
                        // the page has loaded.
                        view?.loadUrl(it)
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    pageLoadFailed = true
                    LoadingManager.dismissLoading()
                    llErrorView?.let {
                        it.visible()
                    }
                }


            })
        }
        // The observer is registered before the load is requested. Because the source is a
        // behavior subject, a late subscriber would receive only the latest state.
        addViewStateObserver()
        mViewModel.onAction(UserDashboardAction.LoadData)
    }

    /**
     * 监听 viewState 的变化
     */
    private fun addViewStateObserver() {

        // States are observed on the main thread because every branch touches views or shows
        // toasts.
        disposable.add(
            mViewModel.viewStateSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe() { viewState ->
                    when (viewState) {
                        is UserDashboardViewState.Loading -> {
                            // Loading(true) arrives when the request is subscribed and
                            // Loading(false) when it terminates. Each one toggles the shared
                            // loading indicator.
                            if (viewState.isLoading) showLoading() else LoadingManager.dismissLoading()
                        }

                        is UserDashboardViewState.LoadTokenSessionWeb -> {
                            //拼接js
                            authCodeJs = generateAuthCodeJs(viewState.authCode ?: "")
                            //加载web版本
                            loadTokenSessionWeb()
                        }

                        is UserDashboardViewState.Error -> {
                            // If the error has no message, a localized network-retry string is
                            // shown instead.
                            ToastUtils.showShort(
                                this,
                                viewState.errorMsg ?: getString(com.xd.sdk.common.R.string.tds_network_error_retry)
                            )
                            llErrorView?.let {
                                it.visible()
                            }
                        }

                        else -> {}
                    }
                })

        // Data coming from the page bridge is delivered on the main thread to
        // handleJsCallbackData.
        disposable.add(
            jsDelegate.jsDataSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleJsCallbackData(it) })
    }

    override fun errorReload() {
        llErrorView?.let {
            it.gone()
        }
        // A reload goes through the same LoadData action, so a fresh auth code is requested before
        // the page loads again.
        mViewModel.onAction(UserDashboardAction.LoadData)
    }

    private fun loadTokenSessionWeb() {
        val baseUrl = ApiEndpoint.USER_DASHBOARD.getByRegionType()
        val hostUrl = HostManager.getReplacedHost(baseUrl)
        val builder = hostUrl.toUri().buildUpon()
        builder.path(URL_PATH)
        intent.getParcelableExtra<RoleInfo?>(EXTRA_ROLE_INFO)?.let { roleInfo ->
            roleInfo.toQueryParameterMap()?.forEach { entry ->
                builder.appendQueryParameter(entry.key, entry.value)
            }
        }

        val targetUrl = builder.build().toString()
        // The full URL, including role parameters, is logged only in debuggable builds.
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("loadTokenSessionWeb: targetUrl = $targetUrl")
        }
        webView?.loadUrl(targetUrl)
    }

    // Every value is interpolated inside a single-quoted JavaScript string. The javascript: prefix
    // lets the result go to both evaluateJavascript and loadUrl. The script assumes
    // window._xd_jsbridge.env already exists on the page.
    private fun generateAuthCodeJs(authCode: String): String {
        return """javascript:;(function (window) {
  window._xd_jsbridge.env.clientId = '${XDConfigManager.getInstance().xdClientId}';
  window._xd_jsbridge.env.authCode = '$authCode';
  window._xd_jsbridge.env.platform = 'Android';
  window._xd_jsbridge.env.deviceId = '${CurrentSessionDataManager.getInstance().guestUniqueID}';
  window._xd_jsbridge.env.os = 'Android';
  window._xd_jsbridge.env.appVersion = '${DeviceUtils.getPackageVersion(this)}';
  window._xd_jsbridge.env.language = '${Locale.getDefault().language}';
  window._xd_jsbridge.env.sdkLang = '${Res.getLang()}';
  window._xd_jsbridge.env.sdkVer = '7.3.3';
})(window);"""
    }

    /**
     * 处理js回调数据
     */
    private fun handleJsCallbackData(jsonObj: JSONObject) {

    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model is cleared first so that its pending action subscriptions stop. The
        // activity's own observers are cleared afterwards.
        mViewModel.clear()
        disposable.clear()
    }

}
