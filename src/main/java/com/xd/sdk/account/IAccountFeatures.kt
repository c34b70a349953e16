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
 * Only the callbacks are nullable; the activity and entry type are always given.
 */
interface IAccountFeatures {
    fun addUserStatusChangeCallback(callback: XDGUserStatusChangeCallback)

    fun loginByType(activity: Activity, loginEntryType: LoginEntryType, callback: Callback<XDGUser>?)

    fun logout(activity: Activity)
    fun getCurrentUser(): XDGUser?

    fun openUserCenter(activity: Activity)

    fun openUserDashboard(context: Context, roleInfo: RoleInfo)

    fun accountCancellation(activity: Activity)

    fun bindByType(activity: Activity, loginEntryType: LoginEntryType, callback: XDGBindResultCallback?)

    /**
     * Declaring params as a read-only `Map<String, Any?>` lets a map of any value type be passed.
     */
    fun openCustomerService(
        activity: Activity,
        roleInfo: RoleInfo,
        path: String?,
        params: Map<String, Any?>?
    )
}
