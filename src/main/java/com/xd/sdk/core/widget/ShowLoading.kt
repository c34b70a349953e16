package com.xd.sdk.core.widget

import android.app.Activity

/**
 * 可传空 Activity 的 showLoading，使用默认超时
 */
fun showLoading(activity: Activity?) {
    LoadingManager.showLoading(activity)
}
