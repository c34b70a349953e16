/*
 * Names the numeric codes the SDK compares against: server error and business codes for sign-in,
 * account cancellation, anti-addiction, verification and rate limits, plus two local network
 * failure codes.
 */
package com.xd.sdk.common.constants

object NetConstants {
    /**
     * 401: 未授权
     * 40021: 邮箱尚未验证，不能用于登录
     * 40022: 错误的手机号格式
     *
     * 40023: 未实名认证
     * 42901: 请求过于频繁
     *
     * 40040: 拉黑提示框
     * 1028: 网络错误
     * 1029: 无网络连接
     */

    const val UNAUTHORIZED_ERROR_CODE = 401
    const val UNVERIFIED_EMAIL_ERROR_CODE = 40021
    const val MULTIPLE_ACCOUNTS_EMAIL_ERROR_CODE = 40901

    const val ANTI_ADDICTION_PAY_LIMIT_BIZ_CODE = 42902

    const val EMAIL_EXISTS_ERROR_CODE = 40902
    const val FREQUENT_REQUEST_ERROR_CODE = 42900
    const val UNSAFE_DEVICES_4_SIGN_IN_ERROR_CODE = 40101
    const val DUPLICATE_CANCELLATION_SUBMIT_ERROR_CODE = 40107
    const val UNSAFE_DEVICES_4_CANCELLATION_ERROR_CODE = 40108
    const val IDENTIFY_CONFLICT_ERROR_CODE = 40109
    const val CANCELLATION_COOLING_OFF_PERIOD_ERROR_CODE = 40311
    const val BLOCK_TIPS_ERROR_CODE = 40040
    const val UNREAL_NAME_ERROR_CODE = 40312
    /**
     * These two are four-digit values, which keeps them apart from the five-digit server codes and
     * the HTTP 401.
     */
    const val NET_UNKNOWN_ERROR_CODE = 1028
    const val BAD_NETWORK_ERROR_CODE = 1029

// 状态码说明如下:
// <code>40022</code>为手机号格式错误
// <code>40023</code>为实名认证信息错误
// <code>40114</code>为手机号验证码错误
// <code>40033</code>为邮箱验证码发送频繁
// <code>40031</code>为邮箱格式错误
// <code>40032</code>为邮箱验证码错误


    const val ERROR_CODE_PHONE_FORMAT_ERROR = 40022
    /**
     * Differs from UNREAL_NAME_ERROR_CODE (40312) despite the similar meaning, so a check must
     * name the exact code it expects.
     */
    const val ANTI_ADDICTION_NO_REAL_NAME = 40023
    const val ERROR_CODE_RISK_ACCOUNT = 40024
    const val ERROR_CODE_SLIDE_VERIFY_ERROR = 40025
    const val ERROR_CODE_PHONE_VERIFY_ERROR = 40114
    const val ERROR_CODE_FREQUENT_CODE_SEND = 40033
    const val ERROR_CODE_FREQUENT_REQUEST = 42901
    /**
     * Same value as FREQUENT_REQUEST_ERROR_CODE, so a check against either name matches the same
     * code.
     */
    const val ERROR_CODE_FREQUENT_SIGN_IN = 42900
    const val ERROR_CODE_EMAIL_FORMAT_ERROR = 40031
    const val ERROR_CODE_EMAIL_VERIFY_ERROR = 40032
}
