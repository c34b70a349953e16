/*
 * Answers the getScreenInfo bridge call with the orientation and screen-edge insets of the web
 * view's activity window. Orientation comes from the decor view's configuration and is encoded as
 * 1 for landscape and 0 otherwise. The insets combine system bars and the display cutout and are
 * converted from pixels to dp. If the activity, window or root insets are unavailable, a Success
 * response with all insets zero is sent instead.
 */
package com.xd.sdk.web.function

import android.content.res.Configuration
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.xd.sdk.common.utils.UIUtils
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction

/**
 * 功能：获取屏幕信息
 */
class GetScreenInfoWebFunction : IWebFunction {

    override fun getName() = "getScreenInfo"

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        // Defaults to landscape, so a missing activity or window reports orientationType 1.
        var isLandscape = true
        var top = 0
        var left = 0
        var right = 0
        var bottom = 0
        val activity = webView.providerActivity()
        activity?.takeIf {
            it.window?.decorView != null
        }?.let {
            val decorView = it.window.decorView
            val configuration = decorView.resources.configuration
            isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

            val rootWindowInsets = ViewCompat.getRootWindowInsets(decorView)
            if (rootWindowInsets != null) {
                // Combining the two types takes, for each edge, the larger of the bar inset and
                // the cutout inset; a 72px status bar with a 90px notch gives 90px on top before
                // conversion.
                val displayCutoutRect =
                    rootWindowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                    )
                top = UIUtils.px2dp(displayCutoutRect.top)
                left = UIUtils.px2dp(displayCutoutRect.left)
                right = UIUtils.px2dp(displayCutoutRect.right)
                bottom = UIUtils.px2dp(displayCutoutRect.bottom)
                callbackFunction.callback(
                    WebBridgeResponse.Success(
                        data = ScreenInfoData(
                            orientationType = if (isLandscape) 1 else 0,
                            top = top,
                            left = left,
                            right = right,
                            bottom = bottom
                        )
                    )
                )
                // Returning here keeps the default response below from being sent as a second
                // callback.
                return
            }
        }
        // 无法获取窗口信息时返回默认值
        callbackFunction.callback(
            WebBridgeResponse.Success(
                data = ScreenInfoData(
                    orientationType = if (isLandscape) 1 else 0,
                    top = 0,
                    left = 0,
                    right = 0,
                    bottom = 0
                )
            )
        )
    }
}
