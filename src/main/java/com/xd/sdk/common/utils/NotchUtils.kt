/*
 * Detects a display cutout from the window insets of an Activity's decor view.
 */
package com.xd.sdk.common.utils

import android.app.Activity

/**
 * 刘海屏判断
 */
object NotchUtils {
    /**
     * 窗口有显示缺口（刘海、挖孔）时为 true；窗口尚未附着时为 false
     */
    fun hasNotchScreen(activity: Activity): Boolean {
        return activity.window?.decorView?.rootWindowInsets?.displayCutout != null
    }
}
