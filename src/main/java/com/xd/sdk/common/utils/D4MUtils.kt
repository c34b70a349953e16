/*
 * Ties the config upload switch to the app's debuggable flag through EnvHelper.
 */
package com.xd.sdk.common.utils

/**
 * 配置参数上报开关：调试包打开
 */
object D4MUtils {
    val configUploadEnable: Boolean
        /**
         * Renamed on the JVM so it doesn't clash with the explicit getConfigUploadEnable() below.
         */
        @JvmName("configUploadEnable") get() = EnvHelper.isLogDebuggable()

    fun getConfigUploadEnable(): Boolean = configUploadEnable
}
