/*
 * Holds a code send status and the interval before a resend.
 */
package com.xd.sdk.account.bean

data class CodeSendResult(
    val sendStatus: String?,
    /**
     * 重发验证码间隔时间
     */
    val resendTime: Int
)
