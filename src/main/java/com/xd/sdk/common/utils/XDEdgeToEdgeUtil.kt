package com.xd.sdk.common.utils

import android.view.Window

/**
 * 让窗口内容延伸到系统栏后面
 */
object XDEdgeToEdgeUtil {
    @JvmStatic
    fun enableEdgeToEdge(window: Window) {
        window.setDecorFitsSystemWindows(false)
    }
}
