/*
 * Adapts the bridge service to the plain Kotlin sharing implementation: it turns the engine's
 * IBridgeCallback into a String lambda and forwards each call to one private SharingImpl instance.
 */
package com.xd.sdk.sharing.bridge

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback
import org.json.JSONObject

class BridgeSharingImpl: BridgeSharing {

    private val _impl: Sharing = SharingImpl()

    override fun share(
        activity: Activity?,
        paramsJson: JSONObject?,
        callback: IBridgeCallback?
    ) {
        // A null bridge callback stays null, so SharingImpl reports no result for that call.
        val jvmCallback = callback?.let {
            { result: String ->
                it.onResult(result)
            }
        }

        _impl.share(activity, paramsJson, jvmCallback)
    }
}
