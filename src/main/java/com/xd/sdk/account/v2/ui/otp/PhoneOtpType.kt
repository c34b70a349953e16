package com.xd.sdk.account.v2.ui.otp

/**
 * @Description Otp登录流程类型【登录、绑定、解绑】
 */
internal sealed interface PhoneOtpType : OtpType {


    /**
     * 手机号登录验证
     */
    object Login : PhoneOtpType

    /**
     * 绑定验证的流程
     */
    object Binding : PhoneOtpType

    /**
     * 解绑验证的流程
     */
    data class Unbinding(
        val account: String
    ) : PhoneOtpType

}
