/*
 * Dismisses the captcha dialog fragment when close() is called. dismissAllowingStateLoss still
 * works after the host has saved its state.
 */
package com.xd.sdk.common.ui

import com.xd.sdk.common.utils.WebViewConfigImpl

/**
 * 验证码页面的 JS bridge：页面要求关闭时关闭验证码弹窗
 */
internal class CaptchaJsDelegate(private val fragment: CaptchaDialogFragment) : WebViewConfigImpl(fragment.activity) {
    override fun close() {
        fragment.dismissAllowingStateLoss()
    }
}
