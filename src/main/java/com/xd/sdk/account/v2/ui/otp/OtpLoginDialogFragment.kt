/*
 * Drives a one-time-code dialog for six flows: email or phone login, binding and unbinding, chosen
 * by otpType. Clicks and typed input are checked here and turned into OtpAction calls on
 * OtpViewModel. The view model answers through viewStateSubject, and addViewStateObserver renders
 * each state on the main thread as an error tip, toast, loading indicator, captcha dialog or
 * resend countdown, or as a final Result handed to OnOtpResultListener before the dialog dismisses
 * itself. otpType must be settled through newInstance or onCreate before mViewModel is first read,
 * because the lazy view model captures it once.
 */
package com.xd.sdk.account.v2.ui.otp

import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import com.xd.sdk.account.R
import com.xd.sdk.account.bean.CodeSendResult
import com.xd.sdk.account.bean.UnbindTypeBean
import com.xd.sdk.account.utils.ErrorHandler
import com.xd.sdk.account.v2.bean.AreaCodeInfo
import com.xd.sdk.account.v2.domain.model.EmailLoginReqParam
import com.xd.sdk.account.v2.domain.model.EmailUnionToken
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.PhoneLoginReqParam
import com.xd.sdk.account.v2.domain.model.PhoneUnionToken
import com.xd.sdk.account.v2.widget.PhoneAreaSelectorWindow
import com.xd.sdk.common.R as CommonR
import com.xd.sdk.common.base.gone
import com.xd.sdk.common.base.visible
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.entities.SubAgreement
import com.xd.sdk.common.ui.CaptchaDialogFragment
import com.xd.sdk.common.ui.XDWebViewActivity
import com.xd.sdk.common.utils.CurrentSessionDataManager
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.LocalCacheManager
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.UIUtils
import com.xd.sdk.core.ui.BaseDialogFragment
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Also acts as the click listener for the close icon, area code label, send-code button and main
 * action button, all routed through onClick by view id.
 */
class OtpLoginDialogFragment : BaseDialogFragment(), View.OnClickListener {
    /**
     * Defaults to EmailOtpType.Login, is replaced by newInstance or by the saved-state restore in
     * onCreate, and selects the branch in almost every method below.
     */
    private var otpType: OtpType = EmailOtpType.Login
    /**
     * Set only by newInstance and never written to the saved Bundle; every call goes through ?. so
     * a null listener means the result is not delivered.
     */
    private var listener: OnOtpResultListener? = null


    /**
     * Loaded on first use from the cached JSON or the built-in defaults, with exactly one entry
     * (index 0) marked selected; the selector window and requestSendOtpCode read that selection.
     */
    private val phoneAreaCodeInfoList: ArrayList<AreaCodeInfo> by lazy { getAreaCodeInfoList() }

    private var phoneAreaSelectorWindow: PhoneAreaSelectorWindow? = null

    /**
     * Built on first access with whatever otpType holds at that moment; later changes to otpType
     * do not reach it, and the first access here is the trackEvent call at the top of initOtpType.
     */
    private val mViewModel: OtpViewModel by lazy { OtpViewModel(otpType) }
    /**
     * Holds the viewStateSubject subscription so onDestroy can drop it together with the view
     * model.
     */
    private val disposable = CompositeDisposable()

    private var flContentContainer: FrameLayout? = null
    private var tvTitle: TextView? = null
    private var llUnbindAccountContainer: LinearLayout? = null
    private var tvSendToTitle: TextView? = null
    private var tvUnbindAccount: TextView? = null

    private var llAccountInput: LinearLayout? = null
    private var tvPhoneAreaCode: TextView? = null
    private var etAccountInput: EditText? = null
    private var tvAccountInputError: TextView? = null
    private var ivEtClear: ImageView? = null

    private var llCodeInput: LinearLayout? = null
    private var etCodeInput: EditText? = null
    private var tvCodeInputError: TextView? = null
    private var tvSendCode: TextView? = null

    private var tvLogIn: TextView? = null

    private var llProtocolContainer: LinearLayout? = null
    private var tvUserAgreementTitle: TextView? = null
    private var tvPrivacyPolicyTitle: TextView? = null

    private var tvBottomTips: TextView? = null

    override fun getLayoutResId(): Int {
        return R.layout.dialog_otp_login
    }

    /**
     * Only the type name and the unbinding account are saved, so the mode is rebuilt from those
     * two strings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // The names match generateOptTypeString, e.g. "PhoneUnbinding" with
            // "unbind_extra_account" = "a@b" becomes PhoneOtpType.Unbinding("a@b"); a missing or
            // unknown name falls back to EmailOtpType.Login and a missing account becomes "".
            otpType = when (it.getString("otpType")) {
                "EmailLogin" -> EmailOtpType.Login
                "EmailBinding" -> EmailOtpType.Binding
                "EmailUnbinding" -> EmailOtpType.Unbinding(
                    it.getString("unbind_extra_account") ?: ""
                )

                "PhoneLogin" -> PhoneOtpType.Login
                "PhoneBinding" -> PhoneOtpType.Binding
                "PhoneUnbinding" -> PhoneOtpType.Unbinding(
                    it.getString("unbind_extra_account") ?: ""
                )

                else -> EmailOtpType.Login
            }
        }
    }

    /**
     * Binds every view, sizes the card, fills texts and visibility through initOtpType, wires
     * focus and text watchers, and only then subscribes to view states.
     */
    override fun initView(view: View) {
        // Resize mode shrinks the dialog window when the keyboard opens, so the code field and
        // button stay reachable.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)
        flContentContainer = view.findViewById(R.id.fl_content_container)

        tvTitle = view.findViewById(R.id.tv_title)
        tvTitle?.let {
            // Title text shrinks uniformly from 14 down to 10 in steps of 1, with unit 1 meaning
            // dp, so long translations fit on one line.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 10, 14, 1, 1)
        }

        llUnbindAccountContainer = view.findViewById(R.id.ll_unbind_account_container)
        tvSendToTitle = view.findViewById(R.id.tv_send_to_title)
        tvSendToTitle?.setText(getLocalizedString(CommonR.string.xdg_send_to))
        tvUnbindAccount = view.findViewById(R.id.tv_unbind_account)


        llAccountInput = view.findViewById(R.id.ll_account_input)
        tvPhoneAreaCode = view.findViewById(R.id.tv_phone_area_code)
        tvPhoneAreaCode?.setOnClickListener(this)

        etAccountInput = view.findViewById(R.id.et_account_input)
        tvAccountInputError  = view.findViewById(R.id.tv_account_input_error)

        ivEtClear = view.findViewById(R.id.iv_et_clear)
        // Emptying the field fires afterTextChanged, which hides this clear icon again.
        ivEtClear?.setOnClickListener {
            etAccountInput?.setText("")
        }

        llCodeInput = view.findViewById(R.id.ll_code_input)

        etCodeInput = view.findViewById(R.id.et_code_input)
        tvCodeInputError = view.findViewById(R.id.tv_code_input_error)
        tvSendCode = view.findViewById(R.id.tv_send_code)
        tvSendCode?.setOnClickListener(this)

        tvLogIn = view.findViewById(R.id.tv_log_in)
        tvLogIn?.setOnClickListener(this)


        llProtocolContainer = view.findViewById(R.id.ll_protocol_container)
        tvUserAgreementTitle = view.findViewById(R.id.tv_user_agreement_title)
        tvUserAgreementTitle?.let {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 10, 13, 1, 1)
        }
        tvPrivacyPolicyTitle = view.findViewById(R.id.tv_privacy_policy_title)
        tvPrivacyPolicyTitle?.let {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it, 10, 13, 1, 1)
        }

        tvBottomTips = view.findViewById(R.id.tv_bottom_tips)


        // One-shot listener that runs after the first layout, when the container has layout params
        // to adjust.
        flContentContainer?.viewTreeObserver?.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first, because setting layoutParams below triggers another layout
                    // pass that would otherwise call this again.
                    flContentContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    // Example at density 2 on a 1080 px wide screen: width = min(592, 1080 - 80) =
                    // 592 px; on a 600 px wide screen it becomes 520 px. Height follows the same
                    // rule, e.g. min(576, 1000 - 88) = 576 px.
                    val layoutParams = flContentContainer?.layoutParams as ViewGroup.MarginLayoutParams
                    // 宽度取 296dp 和 screenWidth - 40dp 的较小值
                    layoutParams.width = UIUtils.dp2px(296f).coerceAtMost(UIUtils.getScreenWidth() - UIUtils.dp2px(40f))
                    // 高度取 288dp 和 screenHeight - 44dp 的较小值
                    layoutParams.height = UIUtils.dp2px(288f).coerceAtMost(UIUtils.getScreenHeight() - UIUtils.dp2px(44f))

                    flContentContainer?.layoutParams = layoutParams
                }
            }
        )

        etCodeInput?.setHint(getLocalizedString(CommonR.string.xdg_enter_the_code))
        tvSendCode?.setText(getLocalizedString(CommonR.string.xdg_send_code))
        // Must run after all views are bound, since each branch writes to them; the unbinding
        // branches also send the first code request from here.
        initOtpType()


        // The border follows focus only while no error text is shown, so a red error border
        // survives focus changes until the error text has been cleared.
        etAccountInput?.setOnFocusChangeListener { _, hasFocus ->
            if (tvAccountInputError?.text.isNullOrEmpty()) {
                llAccountInput?.setBackgroundResource(
                    if (hasFocus) R.drawable.xd_acc_shape_stroke_ff6600_1dp_rectangle else R.drawable.xd_acc_shape_stroke_d2d7d9_1dp_rectangle
                )
            }
        }
        etAccountInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Typing clears the error text but leaves the red border; the border returns to the
            // focus colours on the next focus change, once the error text is empty.
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isNotEmpty()) {
                    ivEtClear?.let { it.visible() }
                    tvAccountInputError?.setText("")
                } else  {
                    ivEtClear?.let { it.gone() }
                }
            }
        })


        // Same focus rule as the account field, checked against the code field's own error text.
        etCodeInput?.setOnFocusChangeListener { _, hasFocus ->
            if (tvCodeInputError?.text.isNullOrEmpty()) {
                llCodeInput?.setBackgroundResource(
                    if (hasFocus) R.drawable.xd_acc_shape_stroke_ff6600_1dp_rectangle else R.drawable.xd_acc_shape_stroke_d2d7d9_1dp_rectangle
                )
            }
        }
        etCodeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Unlike the account field there is no clear icon, so only the error text is reset.
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isNotEmpty()) {
                    tvCodeInputError?.setText("")
                }
            }
        })


        // Subscribes after initOtpType, so any state emitted during initOtpType is handled only if
        // viewStateSubject passes earlier values to new subscribers.
        addViewStateObserver()
    }

    /**
     * subscribeOn moves the subscription to the io scheduler and observeOn moves every delivery to
     * the main thread, so each branch may touch views directly.
     */
    private fun addViewStateObserver() {
        disposable.add(
            mViewModel.viewStateSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { viewState ->
                    when (viewState) {
                        is OtpViewState.ShowCountDownTimer -> {
                            // The countdown starts only when the view model reports a sent code;
                            // validation failures never reach this branch.
                            ToastUtils.showShort(activity, getLocalizedString(CommonR.string.xdg_code_send_tips))
                            countDownResendButton(viewState.codeSendResult)
                        }

                        is OtpViewState.ShowAccountErrorTips -> {
                            showAccountInputErrorTips(viewState.message)
                        }

                        is OtpViewState.ShowCodeErrorTips -> {
                            showCodeInputErrorTips(viewState.message)
                        }

                        is OtpViewState.ShowToastMessage -> {
                            ToastUtils.showShort(activity, viewState.message)
                        }

                        is OtpViewState.ShowRiskView -> {
                            // The view model asks for a captcha; on success showRiskView re-sends
                            // the code request with the returned signature.
                            mViewModel.trackEvent(OtpLogEvent.CaptchaPageView(viewState.captchaScene))
                            showRiskView(viewState.captchaScene)
                        }

                        is OtpViewState.UnionLoginSuccess -> {
                            mViewModel.trackEvent(OtpLogEvent.AuthSuccess)
                            // The access token goes to the caller as a success Result;
                            // dismissAllowingStateLoss still closes the dialog if the host has
                            // already saved its state.
                            listener?.onResult(Result.success(viewState.accessToken))
                            dismissAllowingStateLoss()
                        }

                        is OtpViewState.BindProcessResult -> {
                            // The bind status bean from the view model is passed through unchanged
                            // as a success Result.
                            listener?.onResult(Result.success(viewState.bindStatusBean))
                            dismissAllowingStateLoss()
                        }

                        is OtpViewState.Loading -> {
                            if (viewState.isLoading) {
                                // Loading is shown and hidden only from view-model states, never
                                // directly by click handlers.
                                showLoading(activity)
                            } else {
                                LoadingManager.dismissLoading()
                            }
                        }

                        is OtpViewState.EmailConflictError -> {
                            // The first callback does nothing; the second puts the server message
                            // under the code field, or a generic retry text when errorMsg is null.
                            ErrorHandler.handleAccountError(
                                activity,
                                viewState.networkError,
                                {},
                                {
                                    showCodeInputErrorTips(viewState.networkError.errorMsg ?: getLocalizedString(CommonR.string.tds_network_error_safe_retry))
                                }
                            )
                        }
                    }
                }
        )
    }

    /**
     * Each branch sets the title, area-code visibility, input hint and keyboard type, action
     * label, and footer (agreement links for login, customer-service tip for binding, unbind tip
     * for unbinding), then shows either the editable account row or the fixed unbinding account
     * row.
     */
    private fun initOtpType() {
        mViewModel.trackEvent(OtpLogEvent.PageView)
        when (val type = otpType) {
            is EmailOtpType.Login -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_email_login_title))
                tvPhoneAreaCode?.gone()
                etAccountInput?.setHint(getLocalizedString(CommonR.string.xdg_email_input_hint))
                // Email keyboard layout; validation later checks only that the text is non-empty.
                etAccountInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

                tvLogIn?.setText(getLocalizedString(CommonR.string.xdg_log_in))
                setupSubAgreement()
                tvBottomTips?.gone()
                llAccountInput?.visible()
                llUnbindAccountContainer?.gone()
            }

            is EmailOtpType.Binding -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_email_bind_title))
                tvPhoneAreaCode?.gone()
                etAccountInput?.setHint(getLocalizedString(CommonR.string.xdg_email_input_hint))
                etAccountInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

                tvLogIn?.setText(getLocalizedString(CommonR.string.tds_bind))
                llProtocolContainer?.gone()
                tvBottomTips?.visible()
                tvBottomTips?.text = generateCustomerServiceTipsSpanned()
                llAccountInput?.visible()
                llUnbindAccountContainer?.gone()
            }

            is EmailOtpType.Unbinding -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_enter_code_tips))

                tvPhoneAreaCode?.gone()
                tvLogIn?.setText(getLocalizedString(CommonR.string.xdg_verify))
                llProtocolContainer?.gone()
                tvBottomTips?.visible()
                tvBottomTips?.setText(getLocalizedString(CommonR.string.xdg_unbind_bottom_tips))
                // Unbinding already knows the account, so a code is requested as soon as the
                // dialog opens and the user only types the received code.
                requestSendOtpCode(type.account)

                llAccountInput?.gone()
                llUnbindAccountContainer?.visible()
                tvUnbindAccount?.text = type.account
            }

            is PhoneOtpType.Login -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_phone_login_title))
                tvPhoneAreaCode?.visible()
                // Shows the first entry, which getAreaCodeInfoList has moved to the front and
                // marked selected.
                tvPhoneAreaCode?.text = phoneAreaCodeInfoList.firstOrNull()?.areaCodeName
                // Sized after the label becomes visible so the arrow drawable has fixed 16dp
                // bounds.
                setupPhoneAreaCodeArrowBounds()
                etAccountInput?.setHint(getLocalizedString(CommonR.string.xdg_phone_input_hint))

                // Phone keypad; the area code is kept separately in the selected list entry.
                etAccountInput?.inputType = InputType.TYPE_CLASS_PHONE

                tvLogIn?.setText(getLocalizedString(CommonR.string.xdg_log_in))
                setupSubAgreement()
                tvBottomTips?.gone()
                llAccountInput?.visible()
                llUnbindAccountContainer?.gone()
            }

            is PhoneOtpType.Binding -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_phone_bind_title))
                tvPhoneAreaCode?.setText(phoneAreaCodeInfoList.firstOrNull()?.areaCodeName)
                tvPhoneAreaCode?.visible()
                setupPhoneAreaCodeArrowBounds()
                etAccountInput?.setHint(getLocalizedString(CommonR.string.xdg_phone_input_hint))

                etAccountInput?.inputType = InputType.TYPE_CLASS_PHONE

                tvLogIn?.setText(getLocalizedString(CommonR.string.tds_bind))
                llProtocolContainer?.gone()
                tvBottomTips?.visible()
                tvBottomTips?.text = generateCustomerServiceTipsSpanned()
                llAccountInput?.visible()
                llUnbindAccountContainer?.gone()
            }

            is PhoneOtpType.Unbinding -> {
                tvTitle?.setText(getLocalizedString(CommonR.string.xdg_enter_code_tips))

                tvLogIn?.setText(getLocalizedString(CommonR.string.xdg_verify))
                llProtocolContainer?.gone()
                tvBottomTips?.visible()
                tvBottomTips?.setText(getLocalizedString(CommonR.string.xdg_unbind_bottom_tips))
                requestSendOtpCode(type.account)

                llAccountInput?.gone()
                llUnbindAccountContainer?.visible()
                tvUnbindAccount?.text = type.account
            }
        }

    }

    /**
     * Opens the captcha dialog as a child fragment; a failed or empty result does nothing, so the
     * user has to tap send again.
     */
    private fun showRiskView(captchaScene: String) {
        val dialog = CaptchaDialogFragment.newInstance(captchaScene, object : CaptchaDialogFragment.ICaptchaResultListener {
            override fun onCaptchaResult(captcha: Any) {
                // The listener hands back Any and this cast assumes a Result, so any other type
                // throws here.
                val result = captcha as Result<*>
                if (result.isSuccess) {
                    mViewModel.trackEvent(OtpLogEvent.CaptchaSuccess(captchaScene))
                    // Only a non-empty String signature leads to a new request; any other success
                    // value is ignored.
                    val sig = result.getOrNull() as? String
                    if (!sig.isNullOrEmpty()) {
                        when (val type = otpType) {
                            is EmailOtpType.Unbinding -> {
                                requestSendOtpCode(type.account, sig)
                            }

                            is PhoneOtpType.Unbinding -> {
                                requestSendOtpCode(type.account, sig)
                            }

                            else -> {
                                // Reads the field when the captcha finishes, so edits made while
                                // the captcha was open are used.
                                requestSendOtpCode(etAccountInput?.text?.toString() ?: "", sig)
                            }
                        }
                    }
                }
            }

        })
        dialog.show(childFragmentManager, "CaptchaDialogFragment")
    }

    /**
     * Index 2 of compoundDrawablesRelative is the end drawable; ?. leaves things unchanged when
     * none is set.
     */
    private fun setupPhoneAreaCodeArrowBounds() {
        val drawableSize = UIUtils.dp2px(16f)
        tvPhoneAreaCode?.compoundDrawablesRelative?.get(2)?.setBounds(0, 0, drawableSize, drawableSize)
    }

    /**
     * Error tips set a red border plus text; a null message gives empty text, which the focus
     * listener treats as having no error.
     */
    private fun showAccountInputErrorTips(message: String?) {
        llAccountInput?.setBackgroundResource(R.drawable.xd_acc_shape_stroke_f64c4c_1dp_rectangle)
        tvAccountInputError?.setText(message ?: "")
    }

    private fun showCodeInputErrorTips(message: String?) {
        llCodeInput?.setBackgroundResource(R.drawable.xd_acc_shape_stroke_f64c4c_1dp_rectangle)
        tvCodeInputError?.setText(message ?: "")
    }


    /**
     * Links come from the cached server agreement config, or from two built-in entries when no
     * config is cached; each link is matched by its type string.
     */
    private fun setupSubAgreement() {
        llProtocolContainer?.visible()

        val defaultPrivacyPolicyUrl = "https://protocol.sdk-vendor.example/sdk-privacy-1.0.0.html"
        val defaultAgreementUrl = "https://protocol.sdk-vendor.example/sdk-agreement-1.0.0.html"


        val agreementConfigV2 = LocalCacheManager.getServerAgreementConfigV2Cache()
        // A cached config that lacks one of the types, or has an empty url, still gets the
        // built-in url per link below.
        val agreements = agreementConfigV2?.subAgreements ?: listOf(
            SubAgreement("terms-of-service", defaultAgreementUrl),
            SubAgreement("privacy-policy", defaultPrivacyPolicyUrl)
        )

        tvUserAgreementTitle?.let {
            val agreement = agreements.firstOrNull { it.type == "terms-of-service" }
            // takeIf rejects an empty url, so "" from the cache falls back to the default address.
            val url = agreement?.url?.takeIf { it.isNotEmpty() } ?: defaultAgreementUrl
            val title = getLocalizedString(CommonR.string.xdg_user_agreement)
            it.text = title
            it.setOnClickListener {
                mViewModel.trackEvent(OtpLogEvent.ButtonClick(OtpLogEvent.ButtonType.UserAgreement))
                // activity!! throws if the fragment is detached, but a click can only arrive while
                // its view is attached.
                XDWebViewActivity.launchActivity(this@OtpLoginDialogFragment.activity!!, url, title)
            }
        }

        tvPrivacyPolicyTitle?.let {
            val agreement = agreements.firstOrNull { it.type == "privacy-policy" }
            val url = agreement?.url?.takeIf { it.isNotEmpty() } ?: defaultPrivacyPolicyUrl
            val title = getLocalizedString(CommonR.string.xdg_privacy_policy)
            it.text = title
            it.setOnClickListener {
                mViewModel.trackEvent(OtpLogEvent.ButtonClick(OtpLogEvent.ButtonType.PrivacyPolicy))
                XDWebViewActivity.launchActivity(this@OtpLoginDialogFragment.activity!!, url, title)
            }
        }
    }

    /**
     * Inserts the customer-service phrase into the localized template with Locale.US formatting,
     * then colours and bolds the first occurrence; if the template has no placeholder the phrase
     * is not found and plain text is returned.
     */
    private fun generateCustomerServiceTipsSpanned(): Spanned {
        val contactCustomerServiceText = getLocalizedString(CommonR.string.xdg_customer_service)
        val customerServiceTips = String.format(Locale.US, getLocalizedString(CommonR.string.xdg_login_contact_customer_service_tips), contactCustomerServiceText)
        val spannableString = SpannableString(customerServiceTips)
        if (customerServiceTips.contains(contactCustomerServiceText)) {
            try {
                val start = customerServiceTips.indexOf(contactCustomerServiceText)
                val end = start + contactCustomerServiceText.length
                // Guards against an empty phrase: start 0 and end 0 fail the range check, so no
                // span is set.
                if (start in 0..<end) {
                    val color = ResourcesCompat.getColor(LifeUtil.getApp().resources, CommonR.color.xdg_color_111111, null)
                    spannableString.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableString.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } catch (_: Exception) {
            }
        }
        // Any exception while placing spans is swallowed, and the same plain text is returned.
        return spannableString
    }

    /**
     * The only account check is non-emptiness; sig is null on a first attempt and holds the
     * captcha signature on a retry after ShowRiskView.
     */
    private fun requestSendOtpCode(account: String, sig: String? = null) {
        if (!validateAccount(account)) {
            return
        }
        // Despite the name this covers phone login and phone binding, both of which send the
        // number with the selected area code.
        val isPhoneLogin = otpType == PhoneOtpType.Login || otpType == PhoneOtpType.Binding
        if (isPhoneLogin) {
            val selectedRegionInfo = phoneAreaCodeInfoList.firstOrNull { it.isSelected }
            val phoneNumber = account
            // With the entry {region "HK", areaCode "852"} selected this sends areaCode "852";
            // with nothing selected it sends "".
            val areaCode = selectedRegionInfo?.areaCode ?: ""
            mViewModel.onAction(OtpAction.SendCode(PhoneLoginReqParam(phoneNumber = phoneNumber,areaCode = areaCode), sig))
            return
        }

        // Both unbinding branches send an empty request param, so the unbinding account is used
        // only for the emptiness check above.
        if (otpType is PhoneOtpType.Unbinding) {
            // 解绑手机要求空值
            mViewModel.onAction(OtpAction.SendCode4Unbind(PhoneLoginReqParam(), sig))
        } else if (otpType == EmailOtpType.Login || otpType == EmailOtpType.Binding) {
            mViewModel.onAction(OtpAction.SendCode(EmailLoginReqParam(email = account), sig))
        } else if (otpType is EmailOtpType.Unbinding) {
            // 解绑邮箱要求空值
            mViewModel.onAction(OtpAction.SendCode4Unbind(EmailLoginReqParam(), sig))
        }
    }

    /**
     * Uses the non-short-circuit `and`, so both validators run: with both fields empty, both rows
     * turn red at once.
     */
    private fun requestLogIn(account: String, code: String) {
        val validate = validateAccount(account) and validCodeInput(code)
        if (!validate) {
            return
        }
        when (otpType) {
            is PhoneOtpType.Login -> {
                val selectedRegionInfo = phoneAreaCodeInfoList.firstOrNull { it.isSelected }
                // Builds "areaCode number" with one space, e.g. "852 91234567", from the selected
                // entry and the current field text.
                val phone = "${selectedRegionInfo?.areaCode} ${etAccountInput?.text?.toString()}"
                // Reads both fields again instead of the account argument; for phone flows they
                // hold the same text.
                val unionToken = PhoneUnionToken(token = phone, secret = etCodeInput?.text?.toString())
                mViewModel.onAction(OtpAction.LogIn(unionToken))
            }

            is PhoneOtpType.Binding -> {
                val selectedRegionInfo = phoneAreaCodeInfoList.firstOrNull { it.isSelected }
                val phone = "${selectedRegionInfo?.areaCode} ${etAccountInput?.text?.toString()}"
                val unionToken = PhoneUnionToken(token = phone, secret = etCodeInput?.text?.toString())
                mViewModel.onAction(OtpAction.Bind(unionToken))
            }

            is PhoneOtpType.Unbinding -> {
                // Unbinding sends only the entry type and the typed code, not the account.
                val type = LoginEntryType.PHONE.getType()
                val unbindTypeBean = UnbindTypeBean(type, etCodeInput?.text?.toString())
                mViewModel.onAction(OtpAction.Unbind(unbindTypeBean))
            }

            is EmailOtpType.Login -> {
                val unionToken = EmailUnionToken(token = etAccountInput?.text?.toString(), secret = etCodeInput?.text?.toString())
                mViewModel.onAction(OtpAction.LogIn(unionToken))
            }

            is EmailOtpType.Binding -> {
                val unionToken = EmailUnionToken(token = etAccountInput?.text?.toString(), secret = etCodeInput?.text?.toString())
                mViewModel.onAction(OtpAction.Bind(unionToken))
            }

            is EmailOtpType.Unbinding -> {
                val type = LoginEntryType.EMAIL.getType()
                val unbindTypeBean = UnbindTypeBean(type, etCodeInput?.text?.toString())
                mViewModel.onAction(OtpAction.Unbind(unbindTypeBean))
            }
        }
    }

    /**
     * Checks emptiness only; the error text depends on whether otpType is a phone or an email
     * type.
     */
    private fun validateAccount(account: String): Boolean {
        if (account.isEmpty()) {
            showAccountInputErrorTips(
                if (otpType is PhoneOtpType) {
                    getLocalizedString(CommonR.string.xdg_phone_input_invalid_tips)
                } else {
                    getLocalizedString(CommonR.string.xdg_email_input_invalid_tips)
                }
            )
            return false
        }

        return true
    }

    private fun validCodeInput(code: String): Boolean {
        if (code.isEmpty()) {
            showCodeInputErrorTips(getLocalizedString(CommonR.string.xdg_code_input_invalid_tips))
            return false
        }
        return true
    }

    /**
     * Clearing focus first leaves no field holding focus; the IME is then hidden through the
     * insets controller of the content container, which does nothing if that controller is null.
     */
    private fun hideSoftInput() {
        etAccountInput?.clearFocus()
        etCodeInput?.clearFocus()

        flContentContainer?.let {
            ViewCompat.getWindowInsetsController(flContentContainer!!)?.hide(WindowInsetsCompat.Type.ime())
        }

    }

    /**
     * Kept so a new countdown and onDestroy can cancel the running one.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Disables the send button for the countdown; cancelling any old timer first keeps two timers
     * from writing the same label.
     */
    private fun countDownResendButton(codeSendResult: CodeSendResult) {
        tvSendCode?.isEnabled = false
        // Cancel any existing timer
        countDownTimer?.cancel()

        // A resendTime of 0 or less falls back to 60 seconds; e.g. 30 gives a 30 000 ms timer
        // ticking every 1000 ms.
        val resendSeconds = codeSendResult.resendTime.takeIf { it > 0 } ?: 60
        // New CountDownTimer from resendTime
        countDownTimer = object : CountDownTimer(resendSeconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so a tick at 29 400 ms shows "29 s".
                tvSendCode?.text = "${millisUntilFinished / 1000} s"
                tvSendCode?.setTextColor(resources.getColor(CommonR.color.xdg_color_cacaca))
            }
            override fun onFinish() {
                // Re-enables the button with the retry label and restores its pressed-state colour
                // selector.
                tvSendCode?.setText(getLocalizedString(CommonR.string.xdg_retry))
                tvSendCode?.isEnabled = true
                tvSendCode?.setTextColor(resources.getColorStateList(R.color.xd_acc_color_selector_send_text_press_status))
            }
        }
        countDownTimer?.start()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_close -> {
                // Closing reports a CancelException failure before dismissing, so the caller
                // always hears about a user cancel.
                mViewModel.trackEvent(OtpLogEvent.AuthCancel)
                listener?.onResult(Result.failure(LoginException.CancelException()))
                dismissAllowingStateLoss()
            }
            R.id.tv_phone_area_code -> {
                hideSoftInput()
                llAccountInput?.let {
                    // With one area code or fewer the label does nothing; the window is created
                    // once and reused on later taps.
                    if (phoneAreaCodeInfoList.size > 1) {
                        if (phoneAreaSelectorWindow == null) {
                            phoneAreaSelectorWindow = PhoneAreaSelectorWindow(activity!!, it, phoneAreaCodeInfoList).apply {
                                setOnItemSelectedListener { areaCodeInfo ->
                                    tvPhoneAreaCode?.setText(areaCodeInfo.areaCodeName)
                                }
                                // The label's selected state follows the window's focus, which
                                // lets its drawable reflect an open list.
                                setOnFocusChangeListener { isFocused ->
                                    tvPhoneAreaCode?.isSelected = isFocused
                                }
                            }

                        }
                        phoneAreaSelectorWindow?.show()
                    }
                }
            }
            R.id.tv_send_code -> {
                mViewModel.trackEvent(OtpLogEvent.ButtonClick(OtpLogEvent.ButtonType.SendCode))
                hideSoftInput()
                // Unbinding re-sends to the fixed account; other modes use the current field text,
                // "" when null.
                when (val type = otpType) {
                    is EmailOtpType.Unbinding -> {
                        requestSendOtpCode(type.account)
                    }
                    is PhoneOtpType.Unbinding -> {
                        requestSendOtpCode(type.account)
                    }

                    else -> {
                        requestSendOtpCode(etAccountInput?.text?.toString() ?: "")
                    }

                }
            }
            R.id.tv_log_in -> {
                mViewModel.trackEvent(OtpLogEvent.ButtonClick(OtpLogEvent.ButtonType.LogIn))
                hideSoftInput()
                // The account comes from the same source as for sending, then requestLogIn
                // validates it together with the code.
                val account = when (val type = otpType) {
                    is EmailOtpType.Unbinding -> type.account
                    is PhoneOtpType.Unbinding -> type.account
                    else -> etAccountInput?.text?.toString() ?: ""
                }
                requestLogIn(account, etCodeInput?.text?.toString() ?: "")
            }
        }
    }

    /**
     * Saves the type name and the unbinding account ("" for other modes), the two values onCreate
     * reads back.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putString("otpType", generateOptTypeString(otpType))
        outState?.putString(
            "unbind_extra_account",
            when (val type = otpType) {
                is EmailOtpType.Unbinding -> type.account
                is PhoneOtpType.Unbinding -> type.account
                else -> ""
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelled so no tick runs after destruction and touches resources or views.
        countDownTimer?.cancel()
        mViewModel.clear()
        disposable.clear()
    }

    /**
     * Inverse of the mapping in onCreate; used as an expression, so the when has to cover every
     * OtpType subtype to compile.
     */
    private fun generateOptTypeString(optType: OtpType): String = when (optType) {
        is EmailOtpType.Login -> "EmailLogin"
        is EmailOtpType.Binding -> "EmailBinding"
        is EmailOtpType.Unbinding -> "EmailUnbinding"
        is PhoneOtpType.Login -> "PhoneLogin"
        is PhoneOtpType.Binding -> "PhoneBinding"
        is PhoneOtpType.Unbinding -> "PhoneUnbinding"
    }

    /**
     * Receives an access token or bind status bean on success, or a failure wrapping
     * LoginException.CancelException when closed.
     */
    interface OnOtpResultListener {
        fun onResult(result: Result<Any?>)
    }

    companion object {
        const val TAG = "EmailOtpDialogFragment"

        /**
         * Fields are set directly, not through arguments, so only otpType is restored after
         * recreation, through the saved state.
         */
        fun newInstance(otpType: OtpType, listener: OnOtpResultListener): OtpLoginDialogFragment {
            val dialog = OtpLoginDialogFragment()
            dialog.otpType = otpType
            dialog.listener = listener
            return dialog
        }

        /**
         * Parses the cached JSON when present; an empty parsed list or a missing cache falls back
         * to the defaults, so list[0] below always exists.
         */
        private fun getAreaCodeInfoList(): ArrayList<AreaCodeInfo> {
            var list: ArrayList<AreaCodeInfo>? = null
            val cacheStr = LocalCacheManager.getAreaCodeInfoListJsonStr()
            if (!cacheStr.isNullOrEmpty()) {
                list = ArrayList(GsonUtils.json2List(cacheStr, Array<AreaCodeInfo>::class.java))
                    .takeIf { it.isNotEmpty() } ?: getDefaultAreaCodeInfo()
            } else {
                list = getDefaultAreaCodeInfo()
            }

            // Moves the entry whose region equals the session country code to the front; e.g.
            // session "TW" with the defaults moves index 1 to index 0.
            val matchMostCountryCodeIndex = list.indexOfFirst { it.region == CurrentSessionDataManager.getInstance().getCurSessionRegionInfo()?.countryCode }
            // Index 0 is already first and -1 means no match, so both leave the order unchanged.
            if (matchMostCountryCodeIndex > 0) {
                list.add(0, list.removeAt(matchMostCountryCodeIndex))
            }
            // 默认选中第一项
            list[0].isSelected = true
            return list
        }

        /**
         * Three built-in entries as region, display name, area code and label, used when no usable
         * cache exists.
         */
        private fun getDefaultAreaCodeInfo() = arrayListOf(
            AreaCodeInfo("HK", "香港地區", "852", "HK +852"),
            AreaCodeInfo("TW", "台灣地區", "886", "TW +886"),
            AreaCodeInfo("MO", "澳門地區", "853", "MO +853"),
        )
    }
}
