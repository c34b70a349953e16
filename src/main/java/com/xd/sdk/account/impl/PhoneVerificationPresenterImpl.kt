/*
 * Each public method picks one account-component call and passes it to request. request runs the
 * call off the main thread and sends the outcome back to the view on the main thread. Every view
 * access goes through the nullable view, so results that arrive after detachView reach nobody.
 * captchaScene carries state from a failed send to the view's captcha step.
 */
package com.xd.sdk.account.impl

import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.base.PhoneVerificationContract
import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.bean.CodeSendResult
import com.xd.sdk.account.bean.UnbindTypeBean
import com.xd.sdk.account.entity.SignInToken
import com.xd.sdk.account.entity.VerificationReqParam
import com.xd.sdk.common.base.NetRespObserver
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDAccessToken
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.callback.OnNetReqResultListener
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.global.GlobalUserStore
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The CN phone verification-code flow (PhoneVerificationContract) over TDSGlobalAccountComponent:
 * the code is sent for login or bind (/api/login/v1/verification/code/send) or for unbind (to the
 * bound phone), then the code signs in (union login, then the user), binds the phone, or unbinds it.
 * A send refused for risk (40024, 40025) asks the view for the captcha, whose scene is kept in
 * [captchaScene]; the view resends with the captcha's sig.
 */
class PhoneVerificationPresenterImpl(private var view: PhoneVerificationContract.PhoneVerificationView?) :
    PhoneVerificationContract.PhoneVerificationPresenter {

    /**
     * Set only in send's failure branch for 40024 or 40025. It falls back to "" when errorDataMap
     * has no String under "captcha_scene".
     */
    var captchaScene: String = ""
        private set

    /**
     * Called from the fragment's onDestroy; after this, pending requests still finish but their
     * view calls do nothing.
     */
    fun detachView() {
        view = null
    }

    override fun sendCode4LoginOrBindProcess(phoneNumber: String, areaCode: String?, sig: String?, isBindProcess: Boolean) {
        // A null areaCode is sent as an empty string. Any captcha sig travels as a header, not in
        // the body.
        send(TDSGlobalAccountComponent.INSTANCE.sendVerificationCode(VerificationReqParam(phoneNumber, areaCode ?: ""), headers(sig)))
    }

    override fun sendCode4UnbindProcess(areaCode: String?, sig: String?) {
        // No number is sent, because the code goes to the phone already bound to the signed-in
        // account.
        send(TDSGlobalAccountComponent.INSTANCE.sendVerificationCode4BindProcess(headers(sig)))
    }

    override fun checkVerifyCode4LoginProcess(phoneSignInToken: SignInToken?) {
        // A null token returns at once, with no loading shown and no callback to the view.
        val token = phoneSignInToken ?: return
        request(TDSGlobalAccountComponent.INSTANCE.signIn(token, LoginLogger.getInstance().eventSessionId)
            .flatMap { accessToken: XDAccessToken ->
                GlobalUserStore.saveAccessToken(accessToken)
                // The access token is saved before userInfo is subscribed, so the user fetch runs
                // after the store holds the new token. A failure in either step reaches the one
                // error handler and shows under the code field.
                TDSGlobalAccountComponent.INSTANCE.userInfo
            }, { user: XDGUser -> view?.sendSignInResult(user, null) }
        ) { error -> view?.showVerificationErrorTips(error.message) }
    }

    override fun checkVerifyCode4BindOrUnbindProcess(phoneSignInToken: SignInToken?, isBind: Boolean) {
        val token = phoneSignInToken ?: return
        // A bind sends the whole token. An unbind sends only the PHONE type and the token's
        // secret, which the view fills with the typed code.
        val call = if (isBind) TDSGlobalAccountComponent.INSTANCE.bind(token)
        else TDSGlobalAccountComponent.INSTANCE.unBind(UnbindTypeBean(LoginEntryType.PHONE.type, token.secret))
        request(call, { status: BindStatusBean -> view?.onBindProcessResultCall(status, null) }) { error ->
            view?.showVerificationErrorTips(error.message)
        }
    }

    private fun send(call: Observable<CodeSendResult>) {
        // Success moves the view to the code step with the resend information. Risk refusals open
        // the captcha, and any other error shows under the phone field.
        request(call, { result -> view?.showStepInputVerificationCodeView(result) }) { error ->
            if (error.code == 40024 || error.code == 40025) {
                captchaScene = error.errorDataMap?.get("captcha_scene") as? String ?: ""
                view?.showStepWebRiskView()
            } else {
                view?.showPhoneNumberFormatErrorTips(error.message)
            }
        }
    }

    /**
     * A null or empty sig gives no headers. Otherwise it gives a single Risk-Authenticate-Sig
     * entry, e.g. sig "abc" becomes {Risk-Authenticate-Sig=abc}.
     */
    private fun headers(sig: String?): Map<String, Any> =
        sig?.takeIf { it.isNotEmpty() }?.let { mapOf("Risk-Authenticate-Sig" to it) } ?: emptyMap()

    /**
     * Loading is shown before subscribing, and both outcomes hide it before the caller's handler
     * runs, so every request pairs its show with exactly one hide.
     */
    private fun <T : Any> request(call: Observable<T>, onSuccess: (T) -> Unit, onFailure: (XDGError) -> Unit) {
        view?.showLoading()
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NetRespObserver(object : OnNetReqResultListener<T> {
                override fun onSuccess(data: T) {
                    view?.hideLoading()
                    onSuccess(data)
                }

                override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                    view?.hideLoading()
                    onFailure(xdgError)
                }
            }))
    }
}
