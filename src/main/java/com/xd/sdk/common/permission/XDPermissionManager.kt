/*
 * Static entry points for checking and requesting Android runtime permissions. Checks go straight
 * to ContextCompat. Requests go through launchRequest, which hosts a PermissionResultFragment on
 * the activity, and the raw grant array is turned here into granted and denied lists for
 * PermissionResultCallback.
 */
package com.xd.sdk.common.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.xd.sdk.common.utils.XDLogger

/**
 * SDK 权限管理器
 */
object XDPermissionManager {
    private const val TAG = "XDPermissionManager"

    /**
     * 检查单个权限
     */
    @JvmStatic
    fun checkPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 批量检查权限
     */
    @JvmStatic
    fun checkPermissions(context: Context, permissions: Array<String>): List<String> {
        // Returns the denied subset in input order. An empty result means everything is granted,
        // which includes an empty input.
        val deniedPermissions = mutableListOf<String>()
        for (permission in permissions) {
            if (!checkPermission(context, permission)) {
                deniedPermissions.add(permission)
            }
        }
        return deniedPermissions
    }

    /**
     * 请求单个权限
     */
    @JvmStatic
    fun requestPermission(activity: Activity, permission: String, callback: PermissionResultCallback) {
        requestPermissions(activity, arrayOf(permission), callback)
    }

    /**
     * 通用请求权限流程
     */
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, callback: PermissionResultCallback) {
        val deniedPermissions = checkPermissions(activity, permissions)

        // When everything is already granted, the callback runs synchronously and no system dialog
        // is shown.
        if (deniedPermissions.isEmpty()) {
            callback.onResult(true, permissions.toList(), emptyList())
            return
        }

        // Every requested permission is asked for again, not only the denied ones, so the result
        // covers the whole input.
        activity.launchRequest(permissions) { perms, grantResults ->
            val granted = mutableListOf<String>()
            val denied = mutableListOf<String>()
            perms.forEachIndexed { index, perm ->
                if (grantResults.isNotEmpty() && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(perm)
                } else {
                    denied.add(perm)
                }
            }
            callback.onResult(denied.isEmpty(), granted, denied)
        }
    }

    /**
     * 是否应显示权限请求说明
     */
    @JvmStatic
    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /**
     * 打开应用设置
     */
    @JvmStatic
    fun openAppSettings(context: Context) {
        // Any throwable from building or starting the intent is logged and swallowed, so callers
        // get no signal of failure.
        runCatching {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
            }
            context.startActivity(intent)
        }.onFailure {
            XDLogger.e("Failed to open app settings: ${it.message}")
        }
    }

    /**
     * 简化版：是否所有权限都已授予
     */
    @JvmStatic
    fun areAllPermissionsGranted(context: Context, permissions: Array<String>): Boolean =
        checkPermissions(context, permissions).isEmpty()
}
