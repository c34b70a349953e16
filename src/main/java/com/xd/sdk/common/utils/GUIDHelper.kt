/*
 * Keeps one random UUID per clientId in SharedPreferences and caches the current one in memory.
 */
package com.xd.sdk.common.utils

import java.util.UUID

/**
 * 按 clientId 保存的设备唯一 ID，首次 init 时生成
 */
object GUIDHelper {
    private const val SP_NAME = "xd_guid"

    @Volatile
    private var uid: String? = null

    fun init(context: android.content.Context, clientId: String) {
        val sp = SP.getSP(SP_NAME)
        // Reuses the ID stored for this clientId, or creates and stores a new one; getUID returns
        // null until this has run.
        uid = sp.getString(clientId, null) ?: UUID.randomUUID().toString().also { sp.putString(clientId, it) }
    }

    fun getUID(): String? = uid
}
