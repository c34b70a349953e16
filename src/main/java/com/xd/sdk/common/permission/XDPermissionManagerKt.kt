/*
 * Attaches or reuses the tagged PermissionResultFragment and starts the request through it.
 * Executing pending transactions attaches a new fragment before it requests permissions. On a
 * reused fragment, the new callback replaces any earlier pending one.
 */
@file:JvmName("XDPermissionManagerKt")

package com.xd.sdk.common.permission

import android.app.Activity

/**
 * 通过无界面的 Fragment 发起权限请求并回调结果
 */
internal fun Activity.launchRequest(
    permissions: Array<String>,
    callback: (Array<out String>, IntArray) -> Unit
) {
    val activity = this
    val TAG = PermissionResultFragment.TAG
    var fragment = activity.fragmentManager.findFragmentByTag(TAG) as? PermissionResultFragment

    if (fragment == null) {
        fragment = PermissionResultFragment()
        activity.fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
        activity.fragmentManager.executePendingTransactions()
    }

    fragment.requestPermission(permissions, callback)
}
