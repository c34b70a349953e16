/*
 * Template for platform share handlers. share runs checkValid first and calls doShare only when it
 * returns true, so a subclass that rejects the input must report the failure through the callback
 * itself.
 */
package com.xd.sdk.sharing.base

import android.app.Activity
import android.content.Intent
import com.xd.sdk.sharing.callback.InternalCallback

abstract class AbsShare : IShare {

    companion object {
        const val SHARE_BROADCAST_NAME = "com.xd.sharing.mix.share.broadcast"
    }

    abstract fun checkValid(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback): Boolean
    abstract fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback)
    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    override fun share(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        if (checkValid(activity, shareParam, callback)) {
            doShare(activity, shareParam, callback)
        }
    }
}
