/*
 * Carries a nullable token and code as a UnionToken whose type defaults to LoginEntryType.APPLE.
 */
package com.xd.sdk.account.v2.domain.model

import com.xd.sdk.common.entities.LoginEntryType

internal data class AppleUnionToken(
    override val type: Int = LoginEntryType.APPLE.type,
    val token: String?,
    val code: String?,
) : UnionToken
