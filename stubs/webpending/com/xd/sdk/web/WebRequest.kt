// Placeholder for com.xd.sdk.web.WebRequest (src/main/java/com/xd/sdk/web/WebRequest.kt) while the
// web module (its web views, page dialog and JavaScript bridge) is still left out of the build; it
// lets the init code that preloads or opens pages compile. It opens and preloads nothing: an open
// answers the callback with code 0, as the real one does for a URL it can't show. Delete this
// folder and its pom.xml entry when the web module comes into the build.
package com.xd.sdk.web

import com.xd.sdk.common.callback.WebActionCallback
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bean.WebParams

object WebRequest {
    fun openWebPage(webParams: WebParams, callback: WebActionCallback? = null) {
        XDLogger.e("openWebPage: web pages are not in this build yet, can't open ${webParams.url}")
        callback?.onAction(0, null)
    }

    fun preloadWebPage(webParams: WebParams) {
        XDLogger.w("preloadWebPage: web pages are not in this build yet, ${webParams.url} not preloaded")
    }
}
