package com.xd.sdk.common.utils

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

/**
 * 游戏行为上报：记录渠道与游戏 Activity，注册与登录事件写入日志
 */
class XDGBHelper private constructor() {
    private var appContext: Context? = null
    private var channel: String = ""
    private var gameActivity = WeakReference<Activity>(null)

    fun onCreate(context: Context) {
        appContext = context.applicationContext
    }

    fun init(activity: Activity, channel: String) {
        this.channel = channel
        gameActivity = WeakReference(activity)
    }

    fun setGameActivity(activity: Activity) {
        gameActivity = WeakReference(activity)
    }

    fun onRegister(userId: String) {
        XDLogger.i("XDGB register: $userId, channel: $channel")
    }

    fun onLogin(userId: String) {
        XDLogger.i("XDGB login: $userId, channel: $channel")
    }

    companion object {
        private val helper by lazy { XDGBHelper() }

        fun getInstance(): XDGBHelper = helper
    }
}
