// Stand-in for the TapTap SDK v4 event tracking (the maker's analytics service, which can't be
// reached): keeps the user and its properties and writes each event, with the channel, the common
// properties and the user, to the log instead of sending it.
package com.taptap.sdk.core

import com.xd.sdk.common.utils.XDLogger
import org.json.JSONObject

object TapTapEvent {
    internal var options: TapTapEventOptions? = null
    private var userId: String? = null
    private val userProperties = JSONObject()

    fun getDeviceId(): String = TapTapSdk.localId("device_id")

    fun setUserId(userId: String, properties: JSONObject?) {
        this.userId = userId
        properties?.let { merge(userProperties, it) }
        record("user_login", properties)
    }

    fun clearUser() {
        userId = null
        userProperties.keys().asSequence().toList().forEach { userProperties.remove(it) }
    }

    fun userInitialize(properties: JSONObject) {
        // Initial values: only keys the user does not have yet.
        properties.keys().forEach { if (!userProperties.has(it)) userProperties.put(it, properties.get(it)) }
        record("user_initialize", properties)
    }

    fun userUpdate(properties: JSONObject) {
        merge(userProperties, properties)
        record("user_update", properties)
    }

    fun logEvent(eventName: String, properties: JSONObject?) {
        record(eventName, properties)
    }

    private fun record(name: String, properties: JSONObject?) {
        val options = options ?: return
        if (!options.enableTapTapEvent) return
        val event = JSONObject()
            .put("name", name)
            .put("device_id", getDeviceId())
            .put("channel", options.channel)
            .put("user_id", userId ?: JSONObject.NULL)
            .put("properties", merge(merge(JSONObject(), options.properties), properties))
        XDLogger.i("TapTapEvent: $event")
    }

    private fun merge(into: JSONObject, from: JSONObject?): JSONObject {
        from?.keys()?.forEach { into.put(it, from.get(it)) }
        return into
    }
}
