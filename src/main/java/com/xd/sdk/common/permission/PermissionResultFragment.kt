/*
 * Headless fragment that issues runtime permission requests and hands the raw results to a
 * one-shot callback. It is retained across configuration changes, so the stored callback survives
 * them. After delivering a result, it clears the callback and removes itself from its fragment
 * manager.
 */
package com.xd.sdk.common.permission

import android.app.Fragment
import android.os.Bundle

/**
 * 用于接收权限请求结果的 Fragment
 */
class PermissionResultFragment : Fragment() {
    private var callback: ((Array<out String>, IntArray) -> Unit)? = null

    companion object {
        private const val PERMISSION_REQUEST_CODE = 100
        const val TAG = "com.xd.sdk.PermissionResultFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    fun requestPermission(permissions: Array<String>, callback: ((Array<out String>, IntArray) -> Unit)? = null) {
        this.callback = callback
        requestPermissions(permissions, PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results with any other request code are ignored and leave the callback in place.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            callback?.invoke(permissions, grantResults)
            callback = null
            fragmentManager?.beginTransaction()?.apply {
                remove(this@PermissionResultFragment)
                commitNowAllowingStateLoss()
            }
        }
    }
}
