/*
 * Shows a web page in a TDSWebView under a title bar with back and close buttons, plus an error
 * view that reloads the page when tapped. The URL and an optional title come from the launching
 * intent. Back, whether from the button or from the Android 13+ back callback, steps through the
 * web history and finishes only when there is none. Window insets are added as padding on top of
 * the padding the views had at the first inset dispatch. The protected views and open methods let
 * subclasses change the behaviour.
 */
package com.xd.sdk.common.ui

import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.xd.sdk.common.R
import com.xd.sdk.common.base.gone
import com.xd.sdk.common.utils.UIUtils
import com.xd.sdk.common.widget.TDSWebView
import com.xd.sdk.core.ui.BaseActivity

open class XDWebViewActivity : BaseActivity() {

    companion object {
        const val TAG = "XDWebViewActivity"
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        /**
         * The context is used as is, so a context that is not an activity may need
         * FLAG_ACTIVITY_NEW_TASK.
         */
        fun launchActivity(context: Context, url: String, title: String? = null) {
            val intent = Intent(context, XDWebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            title?.let {
                intent.putExtra(EXTRA_TITLE, title)
            }
            context.startActivity(intent)
        }
    }

    protected var llTitleBar: LinearLayout? = null
    protected var ivBack: ImageView? = null
    protected var tvTitle: TextView? = null

    protected var ivClose: ImageView? = null

    protected var flContentContainer: FrameLayout? = null

    protected var webView: TDSWebView? = null

    protected var llErrorView: LinearLayout? = null

    /**
     * A left value of -1 marks padding not yet captured; adapterNotchScreen fills both rects on
     * its first call.
     */
    private val titleBarOriginPaddingRect: Rect by lazy {
        Rect(-1, -1, -1, -1)
    }
    private val contentOriginPaddingRect: Rect by lazy {
        Rect(-1, -1, -1, -1)
    }
    /**
     * Kept so onDestroy can unregister the same callback it registered.
     */
    private var onBackInvokedCallback: OnBackInvokedCallback? = null

    override fun getLayoutResId(): Int = R.layout.activity_web_view

    override fun initView() {
        // On Android 13 and later, system back goes to onBackEvent through the back dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val onBackInvokedCallback = OnBackInvokedCallback { onBackEvent() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                onBackInvokedCallback
            )

            this.onBackInvokedCallback = onBackInvokedCallback
        }
        llTitleBar = findViewById(R.id.title_bar)
        ivBack = findViewById<ImageView?>(R.id.iv_back)?.apply {
            setOnClickListener {
                onBackEvent()
            }
        }
        tvTitle = findViewById(R.id.tv_title)
        ivClose = findViewById<ImageView?>(R.id.iv_close)?.apply {
            setOnClickListener {
                finish()
            }
        }

        flContentContainer = findViewById(R.id.fl_content_container)
        webView = findViewById(R.id.web_container)
        llErrorView = findViewById<LinearLayout?>(R.id.ll_error_view)?.apply {
            setOnClickListener {
                errorReload()
            }
        }

        webView?.apply {
            // Rounds the web view's corners to 8dp over its current size; clipToOutline below
            // makes the content follow this shape.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    outline?.apply {
                        setRoundRect(
                            0,
                            0,
                            view?.width ?: 0,
                            view?.height ?: 0,
                            UIUtils.dp2px(
                                this@XDWebViewActivity,
                                8f
                            ).toFloat()
                        )
                    }
                }
            }
        }

        webView?.clipToOutline = true

        // Insets are handled here but returned unconsumed, so they still reach the child views.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            adapterNotchScreen(insets)
            return@setOnApplyWindowInsetsListener insets
        }
        intent.getStringExtra(EXTRA_TITLE)?.let {
            tvTitle?.text = it
        }

        // With no URL extra, nothing is loaded.
        intent.getStringExtra(EXTRA_URL)?.let {
            webView?.loadUrl(it)
        }
    }

    /**
     * Hides the error view before reloading.
     */
    protected open fun errorReload() {
        llErrorView?.gone()
        webView?.reload()
    }

    /**
     * Walks back through the page history; the activity finishes only when there is no page to go
     * back to.
     */
    protected open fun onBackEvent() {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            finish()
        }
    }

    /**
     * The web view is destroyed before super and set to null, so later safe calls on it do
     * nothing.
     */
    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Unregistered after super.onDestroy, using the reference saved in initView.
            onBackInvokedCallback?.let {
                onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
            }
        }
    }

    /**
     * Adds the larger of the system bar and display cutout insets on each side to the saved
     * padding.
     */
    private fun adapterNotchScreen(windowInsetsCompat: WindowInsetsCompat) {
        val insets = windowInsetsCompat.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )

        // Saving the padding only once keeps insets from adding up over repeated dispatches. For
        // example, with a title bar top padding of 10 and a top inset of 24, each dispatch sets 34
        // rather than 34, then 58.
        if (titleBarOriginPaddingRect.left == -1) {
            titleBarOriginPaddingRect.set(
                llTitleBar?.paddingLeft ?: 0,
                llTitleBar?.paddingTop ?: 0,
                llTitleBar?.paddingRight ?: 0,
                llTitleBar?.paddingBottom ?: 0,
            )

            contentOriginPaddingRect.set(
                flContentContainer?.paddingLeft ?: 0,
                flContentContainer?.paddingTop ?: 0,
                flContentContainer?.paddingRight ?: 0,
                flContentContainer?.paddingBottom ?: 0
            )
        }

        // The title bar takes the left, top and right insets; its bottom padding stays at the
        // saved value.
        llTitleBar?.setPadding(
            insets.left + titleBarOriginPaddingRect.left,
            titleBarOriginPaddingRect.top + insets.top,
            titleBarOriginPaddingRect.right + insets.right,
            titleBarOriginPaddingRect.bottom
        )

        // The content container takes only the left and right insets; its top and bottom stay at
        // the saved padding.
        flContentContainer?.setPadding(
            contentOriginPaddingRect.left + insets.left,
            contentOriginPaddingRect.top,
            contentOriginPaddingRect.right + insets.right,
            contentOriginPaddingRect.bottom
        )
    }

}
