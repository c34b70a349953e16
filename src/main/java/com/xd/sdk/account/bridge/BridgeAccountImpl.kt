/*
 * Adapts engine-bridge account calls onto one internal Account instance and forwards each
 * operation with its arguments unchanged. Operations that report results wrap the bridge's
 * IBridgeCallback in a (String) -> Unit lambda that hands each result string to onResult. A null
 * callback becomes a null lambda rather than a no-op. The class keeps no state beyond its
 * delegate.
 */
package com.xd.sdk.account.bridge

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback
import org.json.JSONObject

internal class BridgeAccountImpl : BridgeAccount {

    /**
     * Created once per bridge instance, so every call made through one bridge goes to the same
     * AccountImpl.
     */
    private val _impl: Account = AccountImpl()

    override fun addUserStatusChangeCallback(callback: IBridgeCallback?) {
        // callback?.let yields null when callback is null, so the delegate receives no listener at
        // all; otherwise each result string reaches onResult untouched.
        val cb: ((String) -> Unit)? = callback?.let { c ->
            { result: String ->
                c.onResult(result)
            }
        }
        _impl.addUserStatusChangeCallback(cb)
    }

    override fun loginByType(activity: Activity?, loginType: String?, callback: IBridgeCallback?) {
        val cb: ((String) -> Unit)? = callback?.let { c ->
            { result: String ->
                c.onResult(result)
            }
        }
        _impl.loginByType(activity, loginType, cb)
    }

    /**
     * Calls without a callback pass their arguments on as received, nulls included.
     */
    override fun logout(activity: Activity?) {
        _impl.logout(activity)
    }

    override fun openUserCenter(activity: Activity?) {
        _impl.openUserCenter(activity)
    }

    override fun openUserDashboard(activity: Activity?, paramsJson: JSONObject?) {
        _impl.openUserDashboard(activity, paramsJson)
    }

    override fun openAccountDeletion(activity: Activity?) {
        _impl.openAccountDeletion(activity)
    }

    override fun bindByType(activity: Activity?, loginTypeName: String?, callback: IBridgeCallback?) {
        val cb: ((String) -> Unit)? = callback?.let { c ->
            { result: String ->
                c.onResult(result)
            }
        }
        _impl.bindByType(activity, loginTypeName, cb)
    }

    override fun openCustomerService(
        activity: Activity?,
        roleInfoJson: JSONObject?,
        path: String?,
        paramsJsonStr: String?
    ) {
        // The role info stays a JSONObject and the params stay a raw string when forwarded.
        _impl.openCustomerService(
            activity,
            roleInfoJson,
            path,
            paramsJsonStr
        )
    }

    override fun loginSync(callback: IBridgeCallback?) {
        val cb: ((String) -> Unit)? = callback?.let { c ->
            { result: String ->
                c.onResult(result)
            }
        }
        _impl.loginSync(cb)
    }

    override fun updateThirdPlatformTokenWithCallback(callback: IBridgeCallback?) {
        val cb: ((String) -> Unit)? = callback?.let { c ->
            { result: String ->
                c.onResult(result)
            }
        }
        _impl.updateThirdPlatformTokenWithCallback(cb)
    }

    override fun isTokenActiveWithType(loginTypeName: String?, callback: IBridgeCallback?) {
        val cb: ((String) -> Unit)? = callback?.let { c ->
            { result: String ->
                c.onResult(result)
            }
        }
        _impl.isTokenActiveWithType(loginTypeName, cb)
    }
}
