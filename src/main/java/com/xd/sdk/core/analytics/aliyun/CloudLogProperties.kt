package com.xd.sdk.core.analytics.aliyun

/**
 * 一条云日志事件的属性
 */
class CloudLogProperties {
    private val properties = LinkedHashMap<String, Any?>()

    operator fun set(key: String, value: Any?) {
        properties[key] = value
    }

    fun putAll(map: Map<String, *>) {
        properties.putAll(map)
    }

    fun clear() {
        properties.clear()
    }

    fun getLogProperties(): Map<String, Any?> = properties
}
