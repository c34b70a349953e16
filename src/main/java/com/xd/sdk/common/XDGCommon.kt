package com.xd.sdk.common

import android.app.Activity
import android.content.Context

import com.xd.sdk.common.callback.WebActionCallback
import com.xd.sdk.common.callback.XDGInitCallback
import com.xd.sdk.common.data.model.InitParams
import com.xd.sdk.common.entities.RoleInfo

import org.json.JSONException

object XDGCommon {

    /**
     * 初始化sdk, 必须调用
     * @param initParams [InitParams] 初始化参数结构体
     * @param callback [XDGInitCallback] 初始化回调接口
     */
    @JvmStatic
    fun initSDK(activity: Activity, initParams: InitParams, callback: XDGInitCallback?) {
        XDCommonCore.getInstance().initSDK(activity, initParams, callback)
    }

    /**
     * 判断是否初始化了
     *
     * @return true:已初始化 false:未初始化
     */
    @JvmStatic
    fun isInitialized():Boolean{
        return XDCommonCore.getInstance().isInitialized()
    }

    @JvmStatic
    fun setLanguage(lang: Int) {
        XDCommonCore.getInstance().setLanguage(lang)
    }

    /**
     * 启动商店评论
     */
    @JvmStatic
    fun storeReview(context: Context) {
        XDCommonCore.getInstance().storeReview(context)
    }

    /**
     * 上报角色信息, 为空时上报默认的[RoleInfo]
     *
     * @param roleInfo [RoleInfo]
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun trackRole(roleInfo: RoleInfo?) {
        XDCommonCore.getInstance().trackRole(roleInfo ?: RoleInfo.newBuilder().build())
    }

    /**
     * 第三方事件.
     * @param eventName     eventName is the name of an in-app event.
     * @param eventsMap event parameters, empty when null.
     */
    @JvmStatic
    fun trackEvent(eventName: String, eventsMap: Map<String, Any>? = null) {
        XDCommonCore.getInstance().trackEvent(eventName, eventsMap ?: emptyMap())
    }

    /**
     * 设置渠道用户id
     * @param customerId: String
     */
    @JvmStatic
    fun setAFCustomerId(customerId: String) {
        XDCommonCore.getInstance().setAFCustomerId(customerId)
    }

    /**
     * 预加载网页
     *
     * @param activity Activity
     * @param url 网页链接
     */
    @JvmStatic
    fun preloadWebPage(activity: Activity, url: String?) {
        XDCommonCore.getInstance().preloadWebPage(activity, url ?: "")
    }

    /**
     * 打开网页
     *
     * @param activity Activity
     * @param url 网页链接
     * @param callback 打开web界面的回调监听接口
     */
    @JvmStatic
    fun openWebPage(activity: Activity, url: String?, callback: WebActionCallback?) {
        XDCommonCore.getInstance().openWebPage(activity, url ?: "", callback)
    }

    @JvmStatic
    fun getSDKVersionName(): String {
        return "7.3.3 ( 7030030 )"
    }

    /**
     * 第三方事件.
     * @param eventName     eventName is the name of an in-app event.
     */
    @JvmStatic
    fun trackEvent(eventName: String) {
        trackEvent(eventName, null)
    }
}
