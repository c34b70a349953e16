package com.xd.sdk.core.enginebridge

/**
 * Description: 与引擎桥梁交互的指令数据类，用于接收 Engine 和返回 Engine 的数据结构
 */
data class BridgeCommand(
    val service: String,
    val method: String,
    val args: String,
    val callback: Boolean, // 是否需要事件回调，若需要，则保存 callback，事件执行完成后通过其回调结果
    val callbackId: String, // 对于需要回调的事件，必须提供唯一指定的 ID
    val onceTime: Boolean // 若是会多次执行的事件，建议传 false, 执行完毕后, SDK 不会从 CallbackHolder 中清除 IBridgeCallback 对象
)
