/*
 * Public entry point for sharing. It refuses to share before the common SDK is initialized, and
 * otherwise hands the request to the shared ShareManager. Installed-app checks go straight to
 * ShareInternalUtility.
 */
package com.xd.sdk.sharing

import android.app.Activity
import com.xd.sdk.common.XDGCommon
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.SharePlatformType
import com.xd.sdk.sharing.callback.XDGShareCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility

object XDGSharing {

    @JvmStatic
    fun share(activity: Activity?, param: ISharePlatformParam, shareCallback: XDGShareCallback?) {
        if (!XDGCommon.isInitialized()) {
            // The -4 here equals ShareConstants.Code.CODE_SHARE_FAILED. The callback is optional,
            // so with a null callback this returns silently.
            shareCallback?.onFailed(-4, "SDK has not been initialized yet. Please initialize it first.")
            return
        }
        ShareManager.instance.share(activity, param, shareCallback)
    }

    @JvmStatic
    fun isAppInstalled(activity: Activity?, sharePlatformType: SharePlatformType): Boolean =
        ShareInternalUtility.isAppInstalled(activity, sharePlatformType)
}
