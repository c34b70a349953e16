/*
 * Login outcomes passed to LoginCallbackWrapper: error, success with token JSON, or cancel.
 */
package com.xd.sdk.taptap.wrapper

import org.json.JSONObject

/**
 * 登录结果
 */
interface LoginResult {
    data class Error(val throwable: Throwable?) : LoginResult
    data class Success(val tokenJson: JSONObject) : LoginResult
    object Cancel : LoginResult
}
