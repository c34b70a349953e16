package com.xd.sdk.account

import android.app.Activity
import android.content.Context
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.callback.XDGBindResultCallback
import com.xd.sdk.common.callback.XDGUserStatusChangeCallback
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.entities.RoleInfo

/**
 * Every parameter here is nullable, so implementations must handle a missing activity, entry type
 * or callback themselves.
 */
interface IAccountFeatures {
    fun addUserStatusChangeCallback(callback: XDGUserStatusChangeCallback?)

    fun loginByType(activity: Activity?, loginEntryType: LoginEntryType?, callback: Callback<XDGUser>?)

    fun logout(activity: Activity?)
    fun getCurrentUser(): XDGUser?

    fun openUserCenter(activity: Activity?)

    fun openUserDashboard(context: Context?, roleInfo: RoleInfo?)

    fun accountCancellation(activity: Activity?)

    fun bindByType(activity: Activity?, loginEntryType: LoginEntryType?, callback: XDGBindResultCallback?)

    /**
     * Declaring params as `out Any?` lets a map of any value type be passed, read-only on the
     * value side.
     */
    fun openCustomerService(
        activity: Activity?,
        roleInfo: RoleInfo?,
        path: String?,
        params: MutableMap<String, out Any?>?
    )
}
