package com.xd.sdk.core.enginebridge

import kotlin.jvm.JvmStatic

object CallbackManager {
    private val callbackMap = mutableMapOf<String, Entry>()

    @JvmStatic
    fun addCallback(callback: IBridgeCallback?, onceTime: Boolean): String? {
        return callback?.let {
            "engine_cb_${System.currentTimeMillis()}_${this.hashCode()}".also { id ->
                callbackMap[id] = Entry(it, onceTime)
            }
        }
    }

    @JvmStatic
    fun getEntry(id: String?): Entry? {
        return id?.let { callbackMap[it] }
    }

    @JvmStatic
    fun removeCallback(id: String?) {
        id?.let { callbackMap.remove(it) }
    }

    data class Entry(val callback: IBridgeCallback, val onceTime: Boolean)
}
