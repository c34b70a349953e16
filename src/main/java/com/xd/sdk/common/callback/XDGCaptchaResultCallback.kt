/*
 * Reports a captcha check as a nullable result string and nullable error.
 */
package com.xd.sdk.common.callback

import com.xd.sdk.common.base.XDGError

/**
 * Description: 验证码验证结果回调
 */
fun interface XDGCaptchaResultCallback {
    fun onResult(verifyResult: String?, xdgError: XDGError?)
}
