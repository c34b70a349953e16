/*
 * Carries the login type name, email and conflicts text for an email-exists error.
 */
package com.xd.sdk.account.utils

data class EmailExistsErrorInfo(
    val loginTypeName: String,
    val email: String, // 当前关联邮箱
    val conflicts: String
)
