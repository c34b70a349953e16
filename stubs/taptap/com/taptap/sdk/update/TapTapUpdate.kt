// Stand-in for the TapTap SDK v4 game update (the maker's update service, which can't be reached):
// no newer version is known, so the update flow ends without updating and answers cancel on the
// main thread; there is no forced update.
package com.taptap.sdk.update

import android.app.Activity
import com.taptap.sdk.core.TapTapSdk
import com.xd.sdk.common.utils.XDLogger

object TapTapUpdate {
    fun updateGame(activity: Activity, callback: TapTapUpdateCallback) {
        XDLogger.i("TapTapUpdate: no newer version")
        TapTapSdk.runOnMain { callback.onCancel() }
    }

    fun checkForceUpdate() {
        XDLogger.i("TapTapUpdate: no forced update")
    }
}
