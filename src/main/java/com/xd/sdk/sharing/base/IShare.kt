/*
 * Contract for share handlers, which report results through the InternalCallback.
 */
package com.xd.sdk.sharing.base

import android.app.Activity
import com.xd.sdk.sharing.callback.InternalCallback

interface IShare {
    fun share(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback)
}
