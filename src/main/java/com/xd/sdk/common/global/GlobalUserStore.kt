/*
 * Keeps the current user and token in volatile fields and writes each change through to a
 * preferences file. init reads both back, so the getters return null until init has run or a save
 * has happened. logout clears memory and the file together.
 */
package com.xd.sdk.common.global

import com.xd.sdk.common.bean.XDAccessToken
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.SP

/**
 * 当前用户与 token 的存储，持久化到 SharedPreferences，init 时读回
 */
object GlobalUserStore {
    private const val SP_NAME = "xd_global_user_store"
    private const val KEY_USER = "current_user"
    private const val KEY_TOKEN = "current_token"

    @Volatile
    private var user: XDGUser? = null

    @Volatile
    private var token: XDAccessToken? = null

    /**
     * The JvmName keeps this getter's JVM name from clashing with the explicit getCurrentXDUser
     * function below; the same holds for the token getter.
     */
    val currentXDUser: XDGUser?
        @JvmName("currentXDUser") get() = user

    val currentAccessToken: XDAccessToken?
        @JvmName("currentAccessToken") get() = token

    fun init() {
        val sp = SP.getSP(SP_NAME)
        user = GsonUtils.json2Obj(sp.getString(KEY_USER, null), XDGUser::class.java)
        token = GsonUtils.json2Obj(sp.getString(KEY_TOKEN, null), XDAccessToken::class.java)
    }

    fun getCurrentXDUser(): XDGUser? = user

    fun getCurrentAccessToken(): XDAccessToken? = token

    fun saveXDUser(xdUser: XDGUser?) {
        // Memory is updated before the write to the SP store, so readers see the new user even
        // while it is being stored.
        user = xdUser
        // A null user stores null under current_user, so the next init reads it back as no user.
        SP.getSP(SP_NAME).putString(KEY_USER, xdUser?.let { GsonUtils.obj2Json(it) })
    }

    fun saveAccessToken(accessToken: XDAccessToken?) {
        token = accessToken
        SP.getSP(SP_NAME).putString(KEY_TOKEN, accessToken?.let { GsonUtils.obj2Json(it) })
    }

    fun logout() {
        user = null
        token = null
        // Clears the whole store file, which removes both the user and the token keys.
        SP.getSP(SP_NAME).clear()
    }
}
