/*
 * Carries a nullable token and secret as a UnionToken whose type defaults to LoginEntryType.EMAIL.
 */
package com.xd.sdk.account.v2.domain.model

import com.xd.sdk.common.entities.LoginEntryType

internal data class EmailUnionToken(
    override val type: Int = LoginEntryType.EMAIL.type,
    val token: String?,
    val secret: String?
) : UnionToken
