/*
 * Publishes the third-party tracking calls as the ISC service "XDThirdTrack". Each annotated
 * static method forwards to the single XDThirdTrackCore instance, so every caller shares one
 * tracker state and one cached Firebase ID. init should run before the other calls so that
 * trackers are registered and the ID fetch has started.
 */
package com.xd.thrid.track.isc

import android.content.Context
import com.xd.sdk.common.data.model.InitParams
import com.xd.sdk.core.isc.IscMethod
import com.xd.sdk.core.isc.IscService
import com.xd.thrid.track.XDThirdTrackCore

/**
 * ISC：XDThirdTrack 模块
 *
 * getFirebaseAppInstanceId 同步返回，内部已触发异步拉取并缓存。
 */
@IscService("XDThirdTrack")
object IscThirdTrackService {

    /**
     * 初始化 AppsFlyer 与 Firebase 第三方追踪器
     * @param context 上下文
     * @param initParams 初始化参数
     */
    @IscMethod("init")
    @JvmStatic
    fun init(context: Context, initParams: InitParams) {
        // The core reads its settings from XDConfigManager, so if no config is loaded yet, no
        // tracker is registered.
        XDThirdTrackCore.instance.init(context)
    }
    /**
     * 设置 AppsFlyer Customer User ID
     * @param customerUserId 自定义用户 ID
     */
    @IscMethod("setAppsflyerCustomerUserId")
    @JvmStatic
    fun setAppsflyerCustomerUserId(customerUserId: String?) {
        // A null ID is ignored, so nothing is sent to AppsFlyer.
        customerUserId?.let { XDThirdTrackCore.instance.setAppsflyerCustomerId(it) }
    }

    /**
     * 获取 AppsFlyer UID
     * @param context 上下文
     * @return AppsFlyer UID
     */
    @IscMethod("getAppsflyerUID")
    @JvmStatic
    fun getAppsFlyerUID(context: Context): String {
        // The result is empty when the SDK fails or has no UID.
        return XDThirdTrackCore.instance.getAppsflyerUID(context)
    }

    /**
     * 获取 Firebase App Instance ID（同步返回）
     * @param context 上下文
     * @return Firebase App Instance ID
     */
    @IscMethod("getFirebaseAppInstanceId")
    @JvmStatic
    fun getFirebaseAppInstanceId(context: Context): String {
        // An empty result means no ID has arrived yet, and calling again later can return it.
        return XDThirdTrackCore.instance.getFirebaseAppInstanceId(context)
    }
}
