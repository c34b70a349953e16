/*
 * Callback carrying the user's choice from the service agreement dialog.
 */
package com.xd.sdk.common.callback

/**
 * @Description: 显示服务协议对话框结果回调
 */
fun interface OnAgreementClickListener {

    fun onResult(isAgree: Boolean)
}
