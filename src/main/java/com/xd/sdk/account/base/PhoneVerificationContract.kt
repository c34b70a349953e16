/*
 * Defines the contract between a phone verification screen and its presenter. The presenter sends
 * verification codes for the sign-in, bind and unbind flows and checks the submitted SignInToken.
 * The view answers with input steps, error tips, loading state, toasts and result callbacks. Each
 * result callback takes a nullable result and a nullable XDGError together.
 */
package com.xd.sdk.account.base

import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.bean.CodeSendResult
import com.xd.sdk.account.entity.SignInToken
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGUser

interface PhoneVerificationContract {
    interface PhoneVerificationView {
        /**
         * 发送验证码相关
         */
        fun showStepInputVerificationCodeView(codeSendResult: CodeSendResult?)
        fun showStepInputPhoneNumViewWhenVerifyCodeError()
        fun showStepWebRiskView()
        /**
         * errorMsg is nullable, so the view must handle a tip that has no message.
         */
        fun showPhoneNumberFormatErrorTips(errorMsg: String?)
        fun showVerificationErrorTips(errorMsg: String?)

        /**
         * 登录
         */
        fun sendSignInResult(xdgUser: XDGUser?, xdgError: XDGError?)

        /**
         * 换绑/解绑相关
         */
        fun onBindProcessResultCall(bindStatusBean: BindStatusBean?, xdgError: XDGError?)

        /**
         * 基础能力
         */
        fun showLoading()
        fun hideLoading()
        fun showToast(msg: String?)
    }


    /**
     * With only a phone number given, sendCode4LoginOrBindProcess runs the login flow with no area
     * code or sig. Passing isBindProcess = true sends the code for the bind flow instead.
     */
    interface PhoneVerificationPresenter {
        /**
         * 登录相关
         */
        fun sendCode4LoginOrBindProcess(
            phoneNumber: String,
            areaCode: String? = null,
            sig: String? = null,
            isBindProcess: Boolean = false
        )

        fun checkVerifyCode4LoginProcess(
            phoneSignInToken: SignInToken?
        )

        /**
         * 解绑相关
         */
        fun sendCode4UnbindProcess(
            areaCode: String? = null,
            sig: String? = null
        )

        /**
         * isBind selects which of the two flows the token is checked for.
         */
        fun checkVerifyCode4BindOrUnbindProcess(
            phoneSignInToken: SignInToken?,
            isBind: Boolean
        )
    }
}
