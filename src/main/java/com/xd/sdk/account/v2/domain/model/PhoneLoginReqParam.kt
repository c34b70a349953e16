/*
 * Phone variant of OtpReqParam: type defaults to TYPE_PHONE, and number and area code default to
 * empty strings.
 */
package com.xd.sdk.account.v2.domain.model

internal data class PhoneLoginReqParam(
    val type: String = OtpReqParam.TYPE_PHONE,
    val phoneNumber: String = "",
    val areaCode: String = "",
) : OtpReqParam
