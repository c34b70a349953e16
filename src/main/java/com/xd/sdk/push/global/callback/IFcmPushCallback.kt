package com.xd.sdk.push.global.callback

/**
 * 推送通知被点击的回调
 */
interface IFcmPushCallback {
    /**
     * @param title 通知标题
     * @param summary 通知内容
     * @param extras 消息的 data 键值对，解析失败时为 null
     */
    fun onOpened(title: String?, summary: String?, extras: Map<String, String>?)
}
