/*
 * Declares account operations whose results reach an optional callback as a single String.
 * Activities, type names and JSON inputs may all be null.
 */
package com.xd.sdk.account.bridge

import android.app.Activity
import org.json.JSONObject

interface Account {
    fun loginSync(callback: ((String) -> Unit)?)
    fun logout(activity: Activity?)
    fun openUserCenter(activity: Activity?)
    fun loginByType(activity: Activity?, loginType: String?, callback: ((String) -> Unit)?)
    fun addUserStatusChangeCallback(callback: ((String) -> Unit)?)

    fun bindByType(activity: Activity?, loginTypeName: String?, callback: ((String) -> Unit)?)
    fun isTokenActiveWithType(loginTypeName: String?, callback: ((String) -> Unit)?)
    fun openAccountDeletion(activity: Activity?)

    fun updateThirdPlatformTokenWithCallback(callback: ((String) -> Unit)?)
    fun openUserDashboard(activity: Activity?, paramsJson: JSONObject?)
    /**
     * Role info arrives as a JSONObject, but params arrive as a JSON string rather than an object.
     */
    fun openCustomerService(activity: Activity?, roleInfoJson: JSONObject?,path: String?, paramsJsonStr: String?)
}
