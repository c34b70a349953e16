/*
 * Callback for user status changes, passing a numeric code and optional message. UserStatus lists
 * the codes as compile-time constants; its SOURCE retention means the annotation is dropped from
 * compiled classes, leaving only the int values.
 */
package com.xd.sdk.common.callback

import kotlin.annotation.AnnotationRetention

/**
 * Description: 用户状态变化回调
 */
fun interface XDGUserStatusChangeCallback {

    fun userStatusChange(
        code: Int,
        message: String?
    )

    /**
     * status 定义
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class UserStatus {
        companion object {
            // 注销
            const val LOGOUT = 0

            // 绑定
            const val BIND = 1

            // 解绑
            const val UNBIND = 2

            // 注销后，已同意协议
            const val PROTOCOL_AGREED_AFTER_LOGOUT = 3

            // 用户没有未读客服消息
            const val CUSTOMER_NO_UNREAD_MESSAGE = 4

            // 用户有未读客服消息
            const val CUSTOMER_HAS_UNREAD_MESSAGE = 5

        }
    }
}
