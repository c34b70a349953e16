package com.xd.sdk.account.callback

/**
 * Callers may omit extras and permissionsArray, and both then arrive as null.
 */
interface IGetOneKeySignInTokenCallback {

    /**
     * 获取/刷新 oneKey token 回调
     * @param token oneKey token
     * @param extras 自定义数据
     * @param permissionsArray 动态权限申请结果数组
     */
    fun onTokenResult(token: String?, extras: String? = null, permissionsArray: Array<out String>? = null)

    fun onLoginSwitch(switchType: SwitchType)
    fun onLoginCancel()
}
