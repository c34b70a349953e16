/*
 * Shows a URL in a Custom Tab for a caller that started this activity for a result, and finishes
 * with the redirect intent as that result. The static launch method starts it with the URL, and
 * onCreate opens the tab. If the tab can't open, onCreate tries a plain view intent instead and
 * finishes. The shouldCloseCustomTab flag lets the first onResume after opening pass, so a later
 * return without a redirect finishes as cancelled. onNewIntent turns a redirect intent into
 * RESULT_OK. The helper is bound in onStart and unbound in onStop, and when it connects it
 * prewarms the URL.
 */
package com.xd.sdk.common.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.xd.sdk.common.cct.CCTActivityHelper
import com.xd.sdk.common.cct.CustomTabUtils
import com.xd.sdk.common.cct.XDCustomTab
import com.xd.sdk.common.utils.XDLogger

/**
 * 使用 Custom Tab 打开网页，收到重定向 intent 后将其作为结果返回给调用方
 * */
class WebFuncCustomTabActivity : Activity(), CCTActivityHelper.IConnectionCallback {

    companion object {
        const val INTENT_ACTION_CCT_REDIRECT = "WebFuncCustomTabActivity.action_cctRedirect"
        const val EXTRA_LAUNCH_URL = "extra_launch_url"
        const val WEB_FUNC_CCT_REQUEST_CODE = 1002

        /**
         * The caller receives the outcome in onActivityResult under WEB_FUNC_CCT_REQUEST_CODE,
         * with RESULT_OK and the redirect intent as data on success.
         */
        fun launch(activity: Activity, url: String) {
            val intent = Intent(activity, WebFuncCustomTabActivity::class.java)
            intent.putExtra(EXTRA_LAUNCH_URL, url)
            activity.startActivityForResult(intent, WEB_FUNC_CCT_REQUEST_CODE)
        }
    }

    /**
     * A missing extra becomes an empty string, which onCreate and onCustomTabsConnected treat as
     * having no URL.
     */
    private val launchUrl by lazy {
        intent.getStringExtra(EXTRA_LAUNCH_URL) ?: ""
    }

    private var mCCTActivityHelper: CCTActivityHelper? = null
    /**
     * True means the next onResume is a return from the tab without a redirect and should finish
     * the activity as cancelled.
     */
    private var shouldCloseCustomTab = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An instance created by a redirect intent has no tab of its own to return from, so it
        // only finishes as cancelled.
        if (INTENT_ACTION_CCT_REDIRECT == intent.action) {
            XDLogger.w("can't open Web Custom Tab Activity directly, unknown web pay redirect action!")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        mCCTActivityHelper = CCTActivityHelper()
        mCCTActivityHelper?.setConnectionCallback(this@WebFuncCustomTabActivity)
        // The tab is opened only on first creation; a recreated instance keeps waiting for the
        // redirect or the next onResume.
        if (savedInstanceState == null) {
            // No result is set here, so the caller gets Android's default RESULT_CANCELED.
            if (launchUrl.isEmpty()) {
                XDLogger.w("WebFuncCustomTabActivity launchUrl is empty, finish activity")
                finish()
                return
            }

            val customTabOpenFlag = XDCustomTab(launchUrl, mCCTActivityHelper?.session)
                .openCustomTab(this, CustomTabUtils.getChromePackage())

            //因为Chrome启动需要时间, onPause和onResume方法会被执行, 所以这里可以设置一个标记
            shouldCloseCustomTab = false

            // Fallback to any app that handles the URL; a failure such as no matching activity is
            // only logged, and the activity finishes in both cases.
            if (!customTabOpenFlag) {
                XDLogger.w("WebFuncCustomTabActivity could not open custom tab, finish activity")
                runCatching {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl))
                    startActivity(browserIntent)
                }.onFailure {
                    XDLogger.e("WebFuncCustomTabActivity openBrowser failed: ${it.message}")
                }
                finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mCCTActivityHelper?.bindCustomTabsService(this)
    }

    override fun onResume() {
        super.onResume()
        // Reached once the tab is closed or left without a redirect.
        if (shouldCloseCustomTab) {
            sendResult(Activity.RESULT_CANCELED)
        } else {
            // 首次打开 Custom Tab 后的 onResume 不关闭，只重置标记
            shouldCloseCustomTab = true
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        // 收到重定向 intent 后，直接把结果返回给调用方
        if (intent != null && INTENT_ACTION_CCT_REDIRECT == intent.action) {
            // Cleared so that an onResume after this intent cannot overwrite RESULT_OK with
            // RESULT_CANCELED.
            shouldCloseCustomTab = false
            sendResult(Activity.RESULT_OK, intent)
        }
    }

    override fun onCustomTabsConnected() {
        // Nothing is prewarmed when there is no URL.
        val url = launchUrl.takeIf { it.isNotEmpty() } ?: return
        runCatching {
            mCCTActivityHelper?.mayLaunchUrl(Uri.parse(url), null, null)
        }.onFailure {
            XDLogger.w("WebFuncCustomTabActivity mayLaunchUrl failed: ${it.message}")
        }
    }

    override fun onCustomTabsDisconnected() {
    }

    override fun onStop() {
        super.onStop()
        mCCTActivityHelper?.unbindCustomTabsService(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the helper's reference to this activity so it no longer gets connection callbacks.
        mCCTActivityHelper?.setConnectionCallback(null)
    }

    private fun sendResult(resultCode: Int, data: Intent? = null) {
        setResult(resultCode, data)
        finish()
    }
}
