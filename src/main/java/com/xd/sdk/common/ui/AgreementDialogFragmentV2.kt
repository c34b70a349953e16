/*
 * Shows an agreement consent dialog built from a parcelled config: a title, a rich-text summary
 * and prompt, a list of option rows with checkboxes, and agree and decline buttons created in
 * code. initView finds the views, builds both buttons, places them for the current orientation,
 * then inflates one row per option. Each selection change ends in checkOptionsStatus, which
 * redraws the select-all icon and the agree button's background. Selection state lives on the
 * AgreementOptionConfig objects, mirrored into each row's CheckBox, with isAllOptionsSelected as a
 * cached summary. Results go to the listener given to newInstance: true on agree, false when a
 * decline is confirmed.
 */
package com.xd.sdk.common.ui

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat

import com.xd.sdk.common.R
import com.xd.sdk.common.callback.OnAgreementClickListener
import com.xd.sdk.common.entities.AgreementConfigV2Wrapper
import com.xd.sdk.common.entities.AgreementOptionConfig
import com.xd.sdk.common.utils.ActivityUtils
import com.xd.sdk.common.utils.D4MUtils
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.UIUtils
import com.xd.sdk.common.widget.ScrollingTextView
import com.xd.sdk.common.widget.WebViewDialogFragment
import com.xd.sdk.core.ui.BaseDialogFragment

/**
 * Layout and selection state are rebuilt from agreementWrapper, so the wrapper's option objects
 * are changed in place as the user taps.
 */
class AgreementDialogFragmentV2 : BaseDialogFragment() {

    /**
     * Set only by newInstance and not stored in the arguments Bundle; every result call is
     * null-safe, so a missing listener just drops the result.
     */
    private var agreementClickListener: OnAgreementClickListener? = null

    // 同意用户使用协议按钮
    private var btnAgree: TextView? = null

    // 不同意用户使用协议按钮
    private var btnDisagree: TextView? = null

    // 整个弹窗布局容器
    private var flAgreementContainer: FrameLayout? = null

    // 内容区域容器
    private var llContentContainer: LinearLayout? = null

    // 二级协议/合规选项容器
    private var llOptionsContainer: LinearLayout? = null

    // 底部按钮区域容器
    private var llBottomButton: LinearLayout? = null

    // 摘要
    private var tvSummary: ScrollingTextView? = null

    // 全选
    private var tvAllOptionsController: TextView? = null
    /**
     * Flipped by the select-all tap, then overwritten by checkOptionsStatus from the options' real
     * states, so it cannot stay out of step with them.
     */
    private var isAllOptionsSelected: Boolean = false

    /**
     * Read lazily on first use, so newInstance must set the arguments before any view code runs;
     * it becomes null when the key is absent or holds another Parcelable type.
     */
    private val agreementWrapper: AgreementConfigV2Wrapper? by lazy {
        arguments.getParcelable<Parcelable>(EXTRA_AGREEMENT_CONFIG) as? AgreementConfigV2Wrapper
    }

    /**
     * One shared spacer is used in both orientations, so updateBottomButtonView must detach it
     * before adding it again.
     */
    private val vButtonSeparate: Space by lazy {
        Space(activity).apply {
            val spaceSize = UIUtils.dp2px(16f)
            layoutParams = ViewGroup.LayoutParams(spaceSize, spaceSize)
        }
    }

    private val buttonLandscapeWidth: Int by lazy { UIUtils.dp2px(158f) }

    private val buttonHeight: Int by lazy { UIUtils.dp2px(36f) }

    private val optionsCheckBoxSize: Int by lazy { UIUtils.dp2px(16f) }

    override fun getLayoutResId(): Int {
        return R.layout.dialog_agreement_v2
    }

    /**
     * Order matters: both buttons must exist before updateViewOrientation adds them to
     * llBottomButton, and btnAgree must exist before convertOptionsView calls checkOptionsStatus,
     * which sets its background.
     */
    override fun initView(view: View) {
        view.findViewById<TextView>(R.id.tv_title)?.apply {
            text = agreementWrapper?.title
            // A long title shrinks from 16dp down to 10dp in 1dp steps instead of wrapping past
            // its bounds.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                10,
                16,
                1,
                TypedValue.COMPLEX_UNIT_DIP
            )
        }

        tvSummary = view.findViewById<ScrollingTextView?>(R.id.tv_summary)?.apply {
            // 内容可为富文本
            agreementWrapper?.summary?.takeIf { it.isNotEmpty() }?.let {
                text = generateHtmlSpannableText(it)
                visibility = View.VISIBLE
                movementMethod = LinkMovementMethod.getInstance()
            } ?: run {
                visibility = View.GONE
            }
        }

        view.findViewById<TextView?>(R.id.tv_prompt)?.apply {
            // 内容可为富文本
            agreementWrapper?.prompt?.takeIf { it.isNotEmpty() }?.let {
                text = generateHtmlSpannableText(it)
                visibility = View.VISIBLE
                movementMethod = LinkMovementMethod.getInstance()
            } ?: run {
                visibility = View.GONE
            }
        }

        // A tap shows a toast only while D4MUtils reports its upload flag as on; otherwise nothing
        // happens.
        view.findViewById<View?>(R.id.v_d_m)?.setOnClickListener {
            if (D4MUtils.getConfigUploadEnable()) {
                this.activity?.let {
                    ToastUtils.showShort(it, "已开启参数上报")
                }
            }
        }

        tvAllOptionsController = view.findViewById<TextView>(R.id.tv_all_options_controller)?.apply {
            agreementWrapper?.allOptionsText?.takeIf { it.isNotEmpty() }?.let {
                text = it
                visibility = View.VISIBLE
                // Example: with three options and one selected, the cached flag is false, so one
                // tap selects all three configs and checks every row. Each child of
                // llOptionsContainer is assumed to be a row holding cb_options.
                setOnClickListener {
                    isAllOptionsSelected = !isAllOptionsSelected
                    agreementWrapper?.options?.forEach {
                        it.isSelected = isAllOptionsSelected
                    }
                    llOptionsContainer?.apply {
                        for (index in 0 until childCount) {
                            getChildAt(index)
                                .findViewById<CheckBox>(R.id.cb_options)
                                .isChecked = isAllOptionsSelected
                        }
                    }
                    checkOptionsStatus()
                }
            } ?: run {
                visibility = View.GONE
            }
        }

        flAgreementContainer = view.findViewById<FrameLayout?>(R.id.fl_agreement_container)
        llContentContainer = view.findViewById<LinearLayout?>(R.id.ll_content_container)
        llOptionsContainer = view.findViewById<LinearLayout?>(R.id.ll_options_container)
        llBottomButton = view.findViewById<LinearLayout?>(R.id.ll_bottom_button)

        // Without a configured label, the text falls back to the "xdg_common_accept" string
        // resource.
        btnAgree = generateButtonView().apply {
            text = agreementWrapper?.agree
                ?: Res.getStringValue(activity, "xdg_common_accept")
            setOnClickListener {
                onAgree()
            }
        }

        btnDisagree = generateButtonView().apply {
            text = agreementWrapper?.disagree
                ?: Res.getStringValue(activity, "xdg_common_decline")
            setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.color_222222,
                    null
                )
            )
            setBackgroundResource(R.drawable.xdg_agreement_shape_stroke_a6_black_20dp)
            // Decline takes the same path as the back key, so both show the disagree tips dialog.
            setOnClickListener {
                onDialogBackPressed()
            }
        }

        // The first layout uses the current resources, and onConfigurationChanged redoes it later.
        updateViewOrientation(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)

        convertOptionsView()
    }

    /**
     * Rows are added only for a non-empty list, and the container's visibility is left as the
     * layout sets it otherwise. checkOptionsStatus still runs, so the agree button gets a
     * background even with no options.
     */
    private fun convertOptionsView() {
        agreementWrapper?.options?.takeIf { it.isNotEmpty() }?.let { options ->
            llOptionsContainer?.visibility = View.VISIBLE
            options.forEach { optionConfig ->
                llOptionsContainer?.addView(generateOptionsItemView(optionConfig))
            }
        }

        checkOptionsStatus()
    }

    /**
     * The row is inflated with attachToRoot false, so convertOptionsView adds it. A row tap flips
     * optionConfig.isSelected first and copies it to the CheckBox, so the config is the source of
     * truth.
     */
    private fun generateOptionsItemView(optionConfig: AgreementOptionConfig): View {
        val itemView =
            LayoutInflater.from(activity)
                .inflate(R.layout.item_agreement_option, llOptionsContainer, false)
        val checkBox: CheckBox = itemView.findViewById(R.id.cb_options)

        itemView.findViewById<TextView>(R.id.tv_options_title)?.apply {
            text = generateHtmlSpannableText(optionConfig.title.orEmpty())
            movementMethod = LinkMovementMethod.getInstance()
        }

        itemView.setOnClickListener {
            (!optionConfig.isSelected).also {
                optionConfig.isSelected = it
                checkBox.isChecked = it
            }
            checkOptionsStatus()
        }

        return itemView
    }

    /**
     * The select-all icon has three states. Example: [true, false] is neither all nor none, so it
     * shows the mixed icon and clears the flag. The agree background looks enabled when every
     * required option is selected, and also when none are required (all on an empty list) or when
     * there are no options (the elvis gives true). Only the background changes; a tap still
     * reaches onAgree.
     */
    private fun checkOptionsStatus() {
        agreementWrapper?.options?.takeIf { it.isNotEmpty() }?.let { options ->
            val isAllSelected = options.all { it.isSelected }
            val isNoneSelected = options.none { it.isSelected }
            val drawableRes: Int
            when {
                isAllSelected -> {
                    drawableRes = R.drawable.icon_agreement_checkbox_rectangle_checked
                    isAllOptionsSelected = true
                }

                isNoneSelected -> {
                    drawableRes = R.drawable.icon_agreement_checkbox_rectangle_uncheck
                    isAllOptionsSelected = false
                }

                else -> {
                    drawableRes = R.drawable.icon_agreement_checkbox_rectangle_check_mid_status
                    isAllOptionsSelected = false
                }
            }
            ResourcesCompat.getDrawable(
                resources,
                drawableRes,
                null
            )?.apply {
                // setCompoundDrawablesRelative draws with the drawable's current bounds, so the
                // bounds are set here to a 16dp square.
                setBounds(0, 0, optionsCheckBoxSize, optionsCheckBoxSize)
            }.let {
                tvAllOptionsController?.setCompoundDrawablesRelative(it, null, null, null)
            }
        }

        (agreementWrapper?.options?.filter { it.required }?.all { it.isSelected } ?: true).let {
            btnAgree?.setBackgroundResource(
                if (it) R.drawable.xdg_agreement_positive_enable_button_bg else R.drawable.xdg_agreement_positive_disable_button_bg
            )
        }
    }

    /**
     * Called from initView and onConfigurationChanged; each step overwrites earlier sizes,
     * paddings and button order instead of adding to them.
     */
    private fun updateViewOrientation(isLandscape: Boolean) {
        // 重置弹窗容器高度, 横竖屏处理宽度
        updateAgreementContainer(isLandscape)

        // 横竖屏设置内容区域底部间距
        updateContentContainer(isLandscape)

        // 切换摘要的高度
        updateSummaryView(isLandscape)

        // 切换协议按钮位置
        updateBottomButtonView(isLandscape)
    }

    private fun updateAgreementContainer(isLandscape: Boolean) {
        flAgreementContainer?.apply {
            val layoutParams = layoutParams
            // Landscape uses a fixed 380dp width. Portrait uses 335dp, capped at the screen width
            // minus 12dp. Example at density 3: on a 960px screen, 1005px is capped to 924px.
            if (isLandscape) {
                // 横竖屏切换时重新设置最小高度
                minimumHeight = 0
                layoutParams?.width = UIUtils.dp2px(380f)
            } else {
                minimumHeight = UIUtils.dp2px(388f)
                layoutParams?.width = UIUtils.dp2px(335f).coerceAtMost(UIUtils.getScreenWidth() - UIUtils.dp2px(12f))
            }
            // Resetting to WRAP_CONTENT drops any height cap set by the layout listener before a
            // rotation.
            layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

            // A one-shot check after the next layout: if the dialog is taller than the screen
            // height minus 40dp, its height is capped at that value. The listener then removes
            // itself, so it never runs again for that layout.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val maxHeight: Int = UIUtils.getScreenHeight() - UIUtils.dp2px(40f)
                    if (height > maxHeight) {
                        this@apply.layoutParams.height = maxHeight
                        requestLayout()
                    }

                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

            // Assigning the params again requests a layout, so the new width and height take
            // effect.
            this.layoutParams = layoutParams
        }
    }

    /**
     * Bottom padding is 122dp in portrait, where the buttons are stacked, and 70dp in landscape,
     * where they sit side by side.
     */
    private fun updateContentContainer(isLandscape: Boolean) {
        llContentContainer?.apply {
            setPadding(
                0,
                0,
                0,
                UIUtils.dp2px(
                    if (isLandscape) 70f else 122f
                )
            )
        }
    }

    private fun updateSummaryView(isLandscape: Boolean) {
        tvSummary?.minHeight = UIUtils.dp2px(if (isLandscape) 100f else 130f)
    }

    /**
     * The two buttons and the spacer are single instances, and a view that still has a parent
     * cannot be added again, so the old children are removed first. In landscape, decline sits
     * left and agree right, each 158dp wide; in portrait, agree is on top and both fill the width.
     */
    private fun updateBottomButtonView(isLandscape: Boolean) {
        llBottomButton?.let {
            if (it.childCount != 0) {
                it.removeAllViews()
            }
            if (isLandscape) {
                val layoutParams = LinearLayout.LayoutParams(buttonLandscapeWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                it.orientation = LinearLayout.HORIZONTAL
                it.addView(btnDisagree, layoutParams)
                it.addView(vButtonSeparate)
                it.addView(btnAgree, layoutParams)
            } else {
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                it.orientation = LinearLayout.VERTICAL
                it.addView(btnAgree, layoutParams)
                it.addView(vButtonSeparate)
                it.addView(btnDisagree, layoutParams)
            }
        }
    }

    /**
     * Shared button styling: agree keeps the white text, while decline overrides the text color
     * and background. Text stays on one line, shrinking from 14dp to 10dp before ending in an
     * ellipsis.
     */
    private fun generateButtonView(): TextView {
        return TextView(activity).apply {
            isAllCaps = false
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            setTypeface(Typeface.DEFAULT_BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            minHeight = buttonHeight
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                10,
                14,
                1,
                TypedValue.COMPLEX_UNIT_DIP
            )
        }
    }

    /**
     * Converts HTML in legacy mode, then replaces each URLSpan with a ClickableSpan over the same
     * range and with the same flags. Links then open in WebViewDialogFragment and are drawn in the
     * theme color without an underline, instead of using the default link handling.
     */
    private fun generateHtmlSpannableText(text: String): CharSequence {
        return (HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY) as Spannable).apply {
            // 获取所有超链接标签
            val urlSpans = getSpans(0, length, URLSpan::class.java)
            for (urlSpan in urlSpans) {
                // 获取超链接位置
                val spanStart = getSpanStart(urlSpan)
                val spanEnd = getSpanEnd(urlSpan)
                val flags = getSpanFlags(urlSpan)
                // 移除旧的超链接样式
                removeSpan(urlSpan)
                // 添加自己的超链接样式
                setSpan(
                    object : ClickableSpan() {
                        // 点击事件处理
                        override fun onClick(widget: View) {
                            // The URL comes from the removed URLSpan, which the closure still
                            // holds.
                            val clickedUrl = urlSpan.url
                            WebViewDialogFragment.newInstance("", clickedUrl).let {
                                if (!it.isAdded) {
                                    it.show(activity.fragmentManager, WebViewDialogFragment.TAG)
                                }
                            }
                        }

                        // 自定义超链接样式
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = ResourcesCompat.getColor(
                                resources,
                                R.color.xdg_color_15c5ce,
                                null
                            )
                            ds.isUnderlineText = false
                        }
                    },
                    spanStart,
                    spanEnd,
                    flags
                )
            }
        }
    }

    /**
     * Looks for the first required option that is still unselected. If one exists, a tips dialog
     * opens. Its positive button selects every option, not just the required ones, then reports
     * true and dismisses. Its other button leaves this dialog open. Example: required A is
     * selected and required B is not, so the tips dialog opens.
     */
    private fun onAgree() {
        agreementWrapper?.options?.filter {
            it.required
        }?.find {
            !it.isSelected
        }?.let {
            val listener = object : UncheckAgreementTipsDialogFragment.IButtonClickListener {
                override fun onButtonClick(isPositiveButton: Boolean) {
                    if (isPositiveButton) {
                        agreementWrapper?.options?.forEach {
                            it.isSelected = true
                        }
                        agreementClickListener?.onResult(true)
                        dismissAllowingStateLoss()
                    }
                }
            }
            UncheckAgreementTipsDialogFragment.newInstance(listener).let {
                it.show(activity.fragmentManager, "UncheckAgreementTipsDialogFragment")
            }
            // Returning here stops the direct agree path below from also running.
            return
        }

        agreementClickListener?.onResult(true)
        dismissAllowingStateLoss()
    }

    /**
     * Runs only when the configuration change reaches this fragment without recreating it, so the
     * views built in initView are resized in place.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateViewOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Runs only while the activity is alive. Confirming the disagree reports false, but this
     * fragment does not dismiss itself on that path. onCheck does nothing, so the user returns to
     * the agreement.
     */
    override fun onDialogBackPressed() {
        activity?.takeIf { ActivityUtils.isActivityAlive(it) }?.let {
            AgreementDisagreeTipsDialogFragment.newInstance(object : AgreementDisagreeTipsDialogFragment.IButtonClickListener {

                override fun onDisagree() {
                    agreementClickListener?.onResult(false)
                }

                override fun onCheck() {
                }
            }).let { dialog ->
                if (!dialog.isAdded) {
                    dialog.show(it.fragmentManager, "AgreementDisagreeTipsDialogFragment")
                }
            }
        }
    }

    companion object {
        const val TAG: String = "AgreementNativeDialogFragment"

        private const val EXTRA_AGREEMENT_CONFIG = "extra_agreement_config"

        /**
         * The config goes into the arguments Bundle, but the listener is kept only in a field.
         */
        fun newInstance(config: AgreementConfigV2Wrapper, listener: OnAgreementClickListener): AgreementDialogFragmentV2 {
            val fragment = AgreementDialogFragmentV2()
            val args = Bundle()
            args.putParcelable(EXTRA_AGREEMENT_CONFIG, config)
            fragment.arguments = args
            fragment.agreementClickListener = listener
            return fragment
        }
    }
}
