package com.xd.sdk.taptap.wrapper

/** 登录结果包装 */
fun interface LoginCallbackWrapper {
    /** 登录结果回调 */
    fun onLoginResult(result: LoginResult)
}
