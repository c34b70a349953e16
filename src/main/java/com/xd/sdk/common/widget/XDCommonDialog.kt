/*
 * Shows a dialog with a title, a plain or HTML body, a close icon and up to two text buttons,
 * sized to fit the screen. newInstance puts the texts and the HTML flag into the arguments bundle
 * and keeps the three callbacks in fields. initView reads the bundle back, binds the views and
 * listeners, then sizes the content container. The close icon, the back press and the left button
 * run their callback and then dismiss. updateDialogSizeByOrientation writes the container's width,
 * height and margins, and runs again on each configuration change.
 */
package com.xd.sdk.common.widget

import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.xd.sdk.common.R
import com.xd.sdk.common.utils.UIUtils
import com.xd.sdk.core.ui.BaseDialogFragment

class XDCommonDialog : BaseDialogFragment() {


    companion object {
        private const val DIALOG_EXTRAS_TITLE = "dialog_extras_title"
        private const val DIALOG_EXTRAS_CONTENT = "dialog_extras_content"
        private const val DIALOG_EXTRA_CONTENT_HTML_FORMAT = "dialog_extra_content_html_format"
        private const val DIALOG_EXTRAS_LEFT_BUTTON_TEXT = "dialog_extras_left_button_text"
        private const val DIALOG_EXTRAS_RIGHT_BUTTON_TEXT = "dialog_extras_right_button_text"

        const val TAG = "XDCommonDialog"
        @JvmStatic
        fun newInstance(
            title: String,
            content: CharSequence,
            contentTextSupportHtmlFormat: Boolean = false,
            leftButtonText: String = "",
            rightButtonText: String = "",
            closeButtonClickFunc: (() -> Unit)? = null,
            leftButtonClickFunc: (() -> Unit)? = null,
            rightButtonClickFunc: (() -> Boolean)? = null,
        ): XDCommonDialog {
            // The callbacks are set on the instance, not put in the Bundle, so only the texts and
            // the HTML flag go through the arguments.
            return XDCommonDialog().apply {
                arguments = Bundle().apply {
                    putString(DIALOG_EXTRAS_TITLE, title)
                    putCharSequence(DIALOG_EXTRAS_CONTENT, content)
                    putBoolean(DIALOG_EXTRA_CONTENT_HTML_FORMAT, contentTextSupportHtmlFormat)
                    putString(DIALOG_EXTRAS_LEFT_BUTTON_TEXT, leftButtonText)
                    putString(DIALOG_EXTRAS_RIGHT_BUTTON_TEXT, rightButtonText)
                }
                this.closeButtonClickFunc = closeButtonClickFunc
                this.leftButtonClickFunc = leftButtonClickFunc
                this.rightButtonClickFunc = rightButtonClickFunc
            }
        }
    }

    /**
     * The fixed sizes are computed once, on first use. Screen width and height are getters that
     * are read fresh on every sizing pass, so a rotation sees the new values.
     */
    private val dialogWid by lazy { UIUtils.dp2px(335F) }
    private val dialogMinHei by lazy { UIUtils.dp2px(192F) }
    private val dialogMaxHei by lazy { UIUtils.dp2px(448F) }
    private val screenWid get() = UIUtils.getScreenWidth()
    private val screenHei get() = UIUtils.getScreenHeight()
    private val dialogPaddingSize by lazy { UIUtils.dp2px(20F) }
    private var closeButtonClickFunc: (() -> Unit)? = null
    private var leftButtonClickFunc: (() -> Unit)? = null
    private var rightButtonClickFunc: (() -> Boolean)? = null//返回true时不关闭对话框
    override fun getLayoutResId(): Int = R.layout.xdg_simple_dialog

    private var llContentContainer: LinearLayout? = null
    override fun initView(view: View) {
        llContentContainer = view.findViewById(R.id.ll_content_container)
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            closeButtonClickFunc?.invoke()
            dismissAllowingStateLoss()
        }
        // With no arguments, the title, content and buttons keep their state from the layout and
        // get no listeners.
        arguments?.also {
            view.findViewById<TextView?>(R.id.tv_dialog_title)?.also { view ->
                view.text = it.getString(DIALOG_EXTRAS_TITLE, "")
            }
            view.findViewById<TextView?>(R.id.tv_dialog_content)?.also { view ->
                val isHtmlFormat = it.getBoolean(DIALOG_EXTRA_CONTENT_HTML_FORMAT, false)
                // Missing content reads as empty. With the HTML flag set, the content is turned
                // into a String first, so any spans in the CharSequence that was passed are
                // dropped before parsing.
                var content = it.getCharSequence(DIALOG_EXTRAS_CONTENT, "")
                if (isHtmlFormat) {
                    content = Html.fromHtml(content.toString())
                }
                view.text = content
                // This is set in both modes, so links in the body respond to taps.
                view.movementMethod = LinkMovementMethod.getInstance()
            }
            // With the "" default, a missing or empty label hides the button, but its listener is
            // still attached.
            it.getString(DIALOG_EXTRAS_LEFT_BUTTON_TEXT, "")
                ?.also { leftButtonText ->
                    view.findViewById<TextView?>(R.id.tv_left_button)?.also { view ->
                        if (leftButtonText.isEmpty()) {
                            view.visibility = View.GONE
                        } else {
                            view.text = leftButtonText
                            view.visibility = View.VISIBLE
                        }
                        view.setOnClickListener {
                            leftButtonClickFunc?.invoke()
                            dismissAllowingStateLoss()
                        }
                    }
                }
            it.getString(DIALOG_EXTRAS_RIGHT_BUTTON_TEXT, "")
                ?.also { rightButtonText ->
                    view.findViewById<TextView?>(R.id.tv_right_button)?.also { view ->
                        if (rightButtonText.isEmpty()) {
                            view.visibility = View.GONE
                        } else {
                            view.text = rightButtonText
                            view.visibility = View.VISIBLE
                        }

                        view.setOnClickListener {
                            // A missing callback gives null, which is not true, so the dialog is
                            // dismissed.
                            if (rightButtonClickFunc?.invoke() == true) {
                                return@setOnClickListener
                            }
                            dismissAllowingStateLoss()
                        }
                    }
                }
        }
        // Does the first sizing from the current orientation; onConfigurationChanged repeats it
        // with the new orientation.
        updateDialogSizeByOrientation(Configuration.ORIENTATION_LANDSCAPE == resources.configuration.orientation)
    }


    /**
     * Acts only when the container's params are RelativeLayout params; otherwise nothing changes.
     * In portrait, the width is the screen width minus padding, capped at dialogWid. For example,
     * 360 - 20 = 340 is capped to 335.
     */
    private fun updateDialogSizeByOrientation(isLandscapeOrientation: Boolean) {
        llContentContainer?.also { contentContainer ->
            val layoutParams = contentContainer.layoutParams
            (layoutParams as? RelativeLayout.LayoutParams)?.also { extLayoutParams ->
                //设置对话框宽度
                extLayoutParams.width = if (isLandscapeOrientation) {//横屏固定宽度
                    this.dialogWid
                } else {
                    (this.screenWid - this.dialogPaddingSize).coerceAtMost(this.dialogWid)//竖屏宽度不能超过屏幕
                }

                // The padding is subtracted once, not once per side.
                val screenAvailableHeight = this.screenHei - this.dialogPaddingSize
                //设置对话框高度
                if (isLandscapeOrientation) {//横屏模式
                    // Landscape has no maximum height. If the available height exceeds the
                    // minimum, the dialog wraps its content, with padding margins above and below.
                    if (screenAvailableHeight > this.dialogMinHei) {//横屏最小高度不能小于192
                        extLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        contentContainer.minimumHeight = this.dialogMinHei
                        extLayoutParams.topMargin = this.dialogPaddingSize
                        extLayoutParams.bottomMargin = this.dialogPaddingSize
                    } else {
                        extLayoutParams.height = screenAvailableHeight
                    }
                } else {
                    //竖屏模式
                    if (screenAvailableHeight > this.dialogMaxHei) {//最高不能超过448
                        extLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        contentContainer.minimumHeight = this.dialogMinHei
                        // Example with height 640, padding 20 and max 448: the available height is
                        // 620, which is above 448, so the margins are (640 - 448) / 2 = 96 each.
                        // This centres a box of the maximum height.
                        extLayoutParams.topMargin = (this.screenHei - this.dialogMaxHei) / 2
                        extLayoutParams.bottomMargin = extLayoutParams.topMargin

                    } else if (screenAvailableHeight > this.dialogMinHei) {//竖屏状态最小高度不能小于192
                        extLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        contentContainer.minimumHeight = this.dialogMinHei
                        // Example with height 400: the available height of 380 lies between the
                        // min and max, so each margin is (400 - 380) / 2 = 10, half the padding.
                        extLayoutParams.topMargin = (this.screenHei - screenAvailableHeight) / 2
                        extLayoutParams.bottomMargin = extLayoutParams.topMargin
                    } else {
                        // At or below the minimum, the height is pinned to the available space.
                        // minimumHeight is not set here and the margins are not touched, so values
                        // from an earlier pass remain.
                        extLayoutParams.height = screenAvailableHeight
                    }
                }
                // Reassigning the params makes the view request a new layout, so the changes take
                // effect.
                contentContainer.layoutParams = extLayoutParams
            }
        }
    }

    override fun onDialogBackPressed() {
        // A back press is handled like the close icon: the close callback runs before the base
        // handling.
        closeButtonClickFunc?.invoke()
        super.onDialogBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateDialogSizeByOrientation(Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation)
    }
}
