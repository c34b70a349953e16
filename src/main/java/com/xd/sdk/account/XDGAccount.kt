/*
 * Exposes the account features as static entry points: each method fetches the XDAccountCore
 * singleton on every call and forwards its arguments to it. Two methods fill in a null RoleInfo
 * first, and openAccountDeletion forwards to the core's accountCancellation. No state is kept
 * here, and callbacks and results pass straight between caller and core.
 */
package com.xd.sdk.account

import android.app.Activity
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.callback.XDGBindResultCallback
import com.xd.sdk.common.callback.XDGUserStatusChangeCallback
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.entities.RoleInfo
import kotlin.jvm.JvmStatic

object XDGAccount {

    @JvmStatic
    fun addUserStatusChangeCallback(callback: XDGUserStatusChangeCallback) {
        XDAccountCore.getInstance().addUserStatusChangeCallback(callback)
    }

    @JvmStatic
    fun loginByType(activity: Activity, loginEntryType: LoginEntryType, callback: Callback<XDGUser>?) {
        XDAccountCore.getInstance().loginByType(activity, loginEntryType, callback)
    }

    @JvmStatic
    fun logout(activity: Activity) {
        XDAccountCore.getInstance().logout(activity)
    }

    @JvmStatic
    fun getCurrentUser(): XDGUser? {
        return XDAccountCore.getInstance().getCurrentUser()
    }

    @JvmStatic
    fun openUserCenter(activity: Activity) {
        XDAccountCore.getInstance().openUserCenter(activity)
    }

    @JvmStatic
    fun openUserDashboard(activity: Activity, roleInfo: RoleInfo?) {
        // A null roleInfo becomes an empty RoleInfo from the builder, so the core always receives
        // a non-null value.
        val roleInfo = roleInfo ?: RoleInfo.newBuilder().build()
        XDAccountCore.getInstance().openUserDashboard(activity, roleInfo)
    }

    @JvmStatic
    fun openAccountDeletion(activity: Activity) {
        XDAccountCore.getInstance().accountCancellation(activity)
    }

    @JvmStatic
    fun bindByType(activity: Activity, loginEntryType: LoginEntryType, callback: XDGBindResultCallback?) {
        XDAccountCore.getInstance().bindByType(activity, loginEntryType, callback)
    }

    @JvmStatic
    fun openCustomerService(
        activity: Activity,
        roleInfo: RoleInfo?,
        path: String?,
        params: Map<String, Any?>?
    ) {
        // As in openUserDashboard, a null roleInfo is replaced by an empty built RoleInfo, while
        // path and params pass through even when null.
        XDAccountCore.getInstance()
            .openCustomerService(activity, roleInfo ?: RoleInfo.newBuilder().build(), path, params)
    }
}
