package com.xd.sdk.account.v2.ui.otp

import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.bean.CodeSendResult
import com.xd.sdk.common.bean.XDAccessToken
import com.xd.sdk.common.net.NetworkError

/**
 * @Description OTP页面的视图状态
 */
sealed interface OtpViewState {

    /**
     * 正常流程数据获取中...
     */
    data class Loading(val isLoading: Boolean) : OtpViewState

    /**
     * 验证码发送后展示倒计时
     */
    data class ShowCountDownTimer(val codeSendResult: CodeSendResult) : OtpViewState

    /**
     * 账号错误提示
     */
    data class ShowAccountErrorTips(val message: String) : OtpViewState

    /**
     * 登录成功
     */
    data class UnionLoginSuccess(val accessToken: XDAccessToken) : OtpViewState

    /**
     * 绑定流程结果
     */
    data class BindProcessResult(val bindStatusBean: BindStatusBean) : OtpViewState

    /**
     * 唤起风控
     */
    data class ShowRiskView(val captchaScene: String) : OtpViewState

    /**
     * OTP验证错误
     */
    data class ShowCodeErrorTips(val message: String) : OtpViewState

    /**
     * Toast展示文本信息
     */
    data class ShowToastMessage(val message: String) : OtpViewState

    /**
     * 冲突的邮箱账户
     */
    data class EmailConflictError(val networkError: NetworkError) : OtpViewState
}
