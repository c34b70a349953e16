package com.xd.sdk.account.entity

/**
 * 手机验证请求参数类。
 *
 * @property phoneNumber 手机号
 * @property areaCode 手机号的国家区号，44/86/1等
 */
data class VerificationReqParam(
    val phoneNumber: String,
    val areaCode: String
)
