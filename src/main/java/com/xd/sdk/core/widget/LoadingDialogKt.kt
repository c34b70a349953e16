/*
 * Lets any Activity show the loading dialog through the shared manager.
 */
@file:JvmName("LoadingDialogKt")

package com.xd.sdk.core.widget

import android.app.Activity

/**
 * KT Extension Func
 */
fun Activity.showLoading() {
    LoadingManager.showLoading(this)
}
