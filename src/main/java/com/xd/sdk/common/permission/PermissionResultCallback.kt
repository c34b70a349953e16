/*
 * Receives the outcome of one permission request, split into the names of granted and denied
 * permissions.
 */
package com.xd.sdk.common.permission

/**
 * 权限请求结果回调接口
 */
interface PermissionResultCallback {
    fun onResult(allGranted: Boolean, granted: List<String>, denied: List<String>)
}
