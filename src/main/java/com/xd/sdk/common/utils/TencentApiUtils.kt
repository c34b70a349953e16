/*
 * Passes the permission-granted flag to the Tencent SDK; runCatching swallows any throwable, so
 * callers never see a failure.
 */
package com.xd.sdk.common.utils

import com.tencent.tauth.Tencent

/**
 * Compat [Tencent] API
 */
object TencentApiUtils {
    /**
     * Compat [Tencent.setIsPermissionGranted]
     */
    @JvmStatic
    fun setIsPermissionGranted(isPermissionGranted: Boolean) {
        runCatching {
            Tencent.setIsPermissionGranted(isPermissionGranted)
        }
    }
}
