/*
 * Mutable user holder that GlobalUserStore saves as JSON, with the access token carried inside it.
 */
package com.xd.sdk.common.bean

/**
 * 当前登录用户，由 /api/account/v2/info 下发
 */
class XDGUser {
    var id: String = ""
    var name: String? = null
    var loginType: Int = 0
    var loginTypeEntryName: String? = null
    var boundAccounts: MutableList<String>? = null
    var accessToken: XDAccessToken? = null
}
