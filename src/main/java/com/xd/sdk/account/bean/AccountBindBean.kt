package com.xd.sdk.account.bean

import com.xd.sdk.account.entity.SignInToken
import com.xd.sdk.common.config.TDSConfig
import com.xd.sdk.common.entities.LoginEntryType

/**
 * One row of the user center: a login type, whether it is bound, its saved token and openId.
 */
data class AccountBindBean(
    val token: SignInToken?,
    val loginEntryType: LoginEntryType,
    val isBind: Boolean,
    val accountBindConfig: TDSConfig.BindEntriesConfig?,
    val openId: String?
)
