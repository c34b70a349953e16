/*
 * Email variant of OtpReqParam: type defaults to TYPE_EMAIL and email to an empty string.
 */
package com.xd.sdk.account.v2.domain.model

internal data class EmailLoginReqParam(
    val type: String = OtpReqParam.TYPE_EMAIL,
    val email: String = "",
) : OtpReqParam
