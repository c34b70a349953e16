/*
 * UnionToken whose type defaults to LoginEntryType.PHONE and subType to "text"; token and secret
 * may be null.
 */
package com.xd.sdk.account.v2.domain.model

import com.xd.sdk.common.entities.LoginEntryType

internal data class PhoneUnionToken(
    override val type: Int = LoginEntryType.PHONE.type,
    val token: String?,
    val secret: String?,
    val subType: String = "text",
) : UnionToken
