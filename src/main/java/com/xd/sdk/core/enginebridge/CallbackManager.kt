/*
 * Keeps callbacks under generated string ids for later lookup and removal, recording whether each
 * is for one use.
 */
package com.xd.sdk.core.enginebridge

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

object CallbackManager {
    private val callbackMap = mutableMapOf<String, Entry>()
    private val callbackSeq = AtomicLong(0)

    @JvmStatic
    fun addCallback(callback: IBridgeCallback?, onceTime: Boolean): String? {
        // A null callback registers nothing and yields null.
        return callback?.let {
            "engine_cb_${System.currentTimeMillis()}_${this.hashCode()}_${callbackSeq.incrementAndGet()}".also { id ->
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
