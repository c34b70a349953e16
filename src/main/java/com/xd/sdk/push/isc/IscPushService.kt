/*
 * Publishes the push module as the ISC service "XDPush", which XDCommonCore loads when the manifest
 * flag com.xd.sdk.push.loader is on. init makes the notification channel that
 * XDFirebaseMessagingService posts on; registerPush gives the FCM token, which XDCommonCore sends
 * as the device's push id.
 */
package com.xd.sdk.push.isc

import android.content.Context
import com.xd.sdk.common.data.model.InitParams
import com.xd.sdk.common.utils.NotificationUtility
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.core.isc.IscMethod
import com.xd.sdk.core.isc.IscService
import com.xd.sdk.push.global.callback.IFcmPushCallback
import com.xd.sdk.push.global.utils.FcmHelper
import io.reactivex.Single

/**
 * ISC：XDPush 模块
 */
@IscService("XDPush")
object IscPushService {

    /**
     * 初始化推送：创建通知渠道
     * @param context 上下文
     * @param initParams 初始化参数
     */
    @IscMethod("init")
    @JvmStatic
    fun init(context: Context, initParams: InitParams) {
        // The channel is named by the config's push entry, else by the app's name.
        val channelName = XDConfigManager.getInstance().xdConfig?.pushConfig?.channelName
            ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        NotificationUtility.createNotificationChannelAboveOreo(context, channelName)
    }

    /**
     * 注册推送，获取 FCM token
     * @param context 上下文
     * @return FCM token
     */
    @IscMethod("registerPush")
    @JvmStatic
    fun registerPush(context: Context): Single<String?> {
        return FcmHelper.getFcmToken().map<String?> { it }
    }

    /**
     * 设置通知点击回调
     * @param callback 回调
     */
    @IscMethod("setNotificationCallback")
    @JvmStatic
    fun setNotificationCallback(callback: IFcmPushCallback) {
        FcmHelper.setNotificationCallback(callback)
    }
}
