/*
 * A factory sets the mode before the dialog is shown: login, phone bind, or unbind of the bound
 * phone. initView adapts the title, the button text and the visible inputs to that mode. sendCode
 * and verify hand the input to the presenter, which calls back through the view methods. The
 * results, and cancels, go to the callback, and the dialog then dismisses itself. onDestroy stops
 * the resend timer and detaches the presenter.
 */
package com.xd.sdk.account.ui

import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.xd.sdk.account.R
import com.xd.sdk.account.base.PhoneVerificationContract
import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.bean.CodeSendResult
import com.xd.sdk.account.callback.AuthorizationCallback
import com.xd.sdk.account.entity.SignInToken
import com.xd.sdk.account.impl.PhoneVerificationPresenterImpl
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.base.gone
import com.xd.sdk.common.base.visible
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.ui.CaptchaDialogFragment
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.core.ui.BaseDialogFragment
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.common.R as CommonR

/**
 * The CN phone verification-code dialog (PhoneVerificationContract's view), in the OTP dialog's
 * layout: a +86 number and a code, for login, phone bind, or unbind of the bound phone (openId, its
 * code sent as the dialog opens). The outcome goes to the callback: onPhoneSignInResult for login,
 * onPhoneBindStatusResult for bind and unbind; closing cancels (signInCancel, or 60010).
 */
class PhoneVerificationCodeSignInFragment : BaseDialogFragment(), PhoneVerificationContract.PhoneVerificationView {
    /**
     * Set only by the two factories.
     */
    private var callback: AuthorizationCallback? = null
    /**
     * The modes are: isBindProcess false means login (isBind is ignored); true with isBind true
     * means bind; true with isBind false means unbind.
     */
    private var isBindProcess = false
    private var isBind = false
    /**
     * In unbind mode this is shown as the destination and used as the token value in place of a
     * typed number.
     */
    private var openId: String? = null
    /**
     * Created with the fragment itself as its view, and detached in onDestroy.
     */
    private val presenter = PhoneVerificationPresenterImpl(this)
    /**
     * Kept from the last verify so that sendSignInResult can report the token together with the
     * user.
     */
    private var signInToken: SignInToken? = null
    private var countDownTimer: CountDownTimer? = null

    private var etPhone: EditText? = null
    private var etCode: EditText? = null
    private var tvPhoneError: TextView? = null
    private var tvCodeError: TextView? = null
    private var tvSendCode: TextView? = null

    companion object {
        /**
         * The number is always treated as +86. There is no area-code choice in this dialog.
         */
        private const val AREA_CODE = "86"

        fun newBindProcessInstance(isBind: Boolean, openId: String?, callback: AuthorizationCallback?) =
            PhoneVerificationCodeSignInFragment().also {
                it.callback = callback
                it.isBindProcess = true
                it.isBind = isBind
                it.openId = openId
            }

        fun newLoginProcessInstance(callback: AuthorizationCallback?) =
            PhoneVerificationCodeSignInFragment().also { it.callback = callback }
    }

    override fun getLayoutResId(): Int = R.layout.dialog_otp_login

    override fun initView(view: View) {
        // Unbind is the only mode with no phone input; the code goes to the bound phone.
        val isUnbind = isBindProcess && !isBind
        view.findViewById<TextView>(R.id.tv_title).text = getLocalizedString(
            when {
                isUnbind -> CommonR.string.xdg_enter_code_tips
                isBindProcess -> CommonR.string.xdg_phone_bind_title
                else -> CommonR.string.xdg_phone_login_title
            }
        )
        view.findViewById<TextView>(R.id.tv_phone_area_code).text = "+$AREA_CODE"
        etPhone = view.findViewById(R.id.et_account_input)
        etPhone?.setHint(getLocalizedString(CommonR.string.xdg_phone_input_hint))
        etCode = view.findViewById(R.id.et_code_input)
        etCode?.setHint(getLocalizedString(CommonR.string.xdg_enter_the_code))
        tvPhoneError = view.findViewById(R.id.tv_account_input_error)
        tvCodeError = view.findViewById(R.id.tv_code_input_error)
        tvSendCode = view.findViewById(R.id.tv_send_code)
        tvSendCode?.text = getLocalizedString(CommonR.string.xdg_send_code)
        tvSendCode?.setOnClickListener { sendCode() }
        // The protocol row from the shared layout plays no part here, so it is hidden.
        view.findViewById<View>(R.id.ll_protocol_container).gone()
        view.findViewById<TextView>(R.id.tv_log_in).apply {
            text = getLocalizedString(if (isBindProcess) CommonR.string.xdg_verify else CommonR.string.xdg_log_in)
            setOnClickListener { verify() }
        }
        view.findViewById<View>(R.id.iv_close).setOnClickListener { cancel() }
        // In unbind mode the destination replaces the phone field, and a code is requested at once
        // as the dialog opens.
        if (isUnbind) {
            view.findViewById<View>(R.id.ll_account_input).gone()
            view.findViewById<View>(R.id.ll_unbind_account_container).visible()
            view.findViewById<TextView>(R.id.tv_send_to_title).text = getLocalizedString(CommonR.string.xdg_send_to)
            view.findViewById<TextView>(R.id.tv_unbind_account).text = openId
            sendCode()
        }
    }

    /**
     * sig is null on a normal tap and set only when resending after the captcha. The old phone
     * error is cleared first.
     */
    private fun sendCode(sig: String? = null) {
        tvPhoneError?.text = ""
        if (isBindProcess && !isBind) {
            presenter.sendCode4UnbindProcess(AREA_CODE, sig)
            return
        }
        val phone = etPhone?.text?.toString() ?: ""
        // An empty number shows the invalid-number tip and sends no request.
        if (phone.isEmpty()) {
            showPhoneNumberFormatErrorTips(getLocalizedString(CommonR.string.xdg_phone_input_invalid_tips))
            return
        }
        presenter.sendCode4LoginOrBindProcess(phone, AREA_CODE, sig, isBindProcess)
    }

    private fun verify() {
        val code = etCode?.text?.toString() ?: ""
        if (code.isEmpty()) {
            showVerificationErrorTips(getLocalizedString(CommonR.string.xdg_code_input_invalid_tips))
            return
        }
        // For unbind the value is openId, or "" if that is null. Otherwise it is the area code, a
        // space and the typed number, e.g. "86 " followed by the digits.
        val phone = if (isBindProcess && !isBind) openId ?: "" else "$AREA_CODE ${etPhone?.text}"
        // The phone string becomes the token and the typed code the secret. The presenter's unbind
        // sends that secret as the code.
        val token = SignInToken(LoginEntryType.PHONE.type, phone, code)
        signInToken = token
        if (isBindProcess) presenter.checkVerifyCode4BindOrUnbindProcess(token, isBind)
        else presenter.checkVerifyCode4LoginProcess(token)
    }

    private fun cancel() {
        // In bind mode a cancel goes through onBindProcessResultCall with 60010, which also
        // dismisses. In login mode it reports signInCancel and then dismisses.
        if (isBindProcess) onBindProcessResultCall(null, XDGError(60010, "USER CANCELED"))
        else {
            callback?.signInCancel(LoginEntryType.PHONE)
            dismissAllowingStateLoss()
        }
    }

    /**
     * Back behaves exactly like the close button.
     */
    override fun onDialogBackPressed() {
        cancel()
    }

    /**
     * The send button stays disabled during the countdown.
     */
    override fun showStepInputVerificationCodeView(codeSendResult: CodeSendResult?) {
        ToastUtils.showShort(activity, getLocalizedString(CommonR.string.xdg_code_send_tips))
        tvSendCode?.isEnabled = false
        // Any earlier timer is stopped first, so two timers never write the label.
        countDownTimer?.cancel()
        // resendTime is used when it is above 0, otherwise 60; e.g. 30 gives a 30000 ms timer with
        // 1 s ticks. The label shows whole seconds by integer division, so 12400 ms reads "12 s".
        val seconds = codeSendResult?.resendTime?.takeIf { it > 0 } ?: 60
        countDownTimer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                tvSendCode?.text = "${millisUntilFinished / 1000} s"
            }

            override fun onFinish() {
                tvSendCode?.text = getLocalizedString(CommonR.string.xdg_retry)
                tvSendCode?.isEnabled = true
            }
        }.start()
    }

    /**
     * Stops the countdown and re-enables sending at once, with the retry label.
     */
    override fun showStepInputPhoneNumViewWhenVerifyCodeError() {
        countDownTimer?.cancel()
        tvSendCode?.isEnabled = true
        tvSendCode?.text = getLocalizedString(CommonR.string.xdg_retry)
    }

    override fun showStepWebRiskView() {
        // The scene saved by the presenter's failed send picks the captcha.
        CaptchaDialogFragment.newInstance(presenter.captchaScene, object : CaptchaDialogFragment.ICaptchaResultListener {
            override fun onCaptchaResult(captcha: Any) {
                // The captcha result is cast to a Kotlin Result. Only a non-empty String sig
                // triggers a resend; a failure or an empty value leaves the dialog as it is.
                val sig = (captcha as Result<*>).getOrNull() as? String
                if (!sig.isNullOrEmpty()) sendCode(sig)
            }
        }).show(childFragmentManager, CaptchaDialogFragment.TAG)
    }

    override fun showPhoneNumberFormatErrorTips(errorMsg: String?) {
        tvPhoneError?.text = errorMsg ?: ""
        // In unbind mode the phone field is hidden, so the message is copied under the code field
        // where it can be seen.
        if (isBindProcess && !isBind) tvCodeError?.text = errorMsg ?: ""
    }

    override fun showVerificationErrorTips(errorMsg: String?) {
        tvCodeError?.text = errorMsg ?: ""
    }

    override fun sendSignInResult(xdgUser: XDGUser?, xdgError: XDGError?) {
        // Reports the token from the last verify along with the user, then closes.
        callback?.onPhoneSignInResult(signInToken, xdgUser, xdgError)
        dismissAllowingStateLoss()
    }

    override fun onBindProcessResultCall(bindStatusBean: BindStatusBean?, xdgError: XDGError?) {
        // Used for the bind and unbind outcome and for the bind-mode cancel alike; the dialog
        // always dismisses afterwards.
        callback?.onPhoneBindStatusResult(bindStatusBean, xdgError)
        dismissAllowingStateLoss()
    }

    override fun showLoading() {
        showLoading(activity)
    }

    override fun hideLoading() {
        LoadingManager.dismissLoading()
    }

    override fun showToast(msg: String?) {
        ToastUtils.showShort(activity, msg)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops ticks from touching the label after destroy. Detaching lets late
        // network results fall through.
        countDownTimer?.cancel()
        presenter.detachView()
    }
}
