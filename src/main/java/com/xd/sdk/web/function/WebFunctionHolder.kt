/*
 * Builds the list of bridge functions a web view registers by default, with one handler per bridge
 * name.
 */
package com.xd.sdk.web.function

import com.xd.sdk.web.bridge.IWebFunction

object WebFunctionHolder {
    /**
     * A new mutable list is built on each call, so callers may add or remove entries without
     * affecting each other. The class-based handlers are new instances each time, while the four
     * UiWebFunction entries are shared singletons.
     */
    fun getDefaultHandler(): MutableList<IWebFunction> {
        return mutableListOf(
            InterceptorWebFunction(),
            GetStorageWebFunction(),
            PutStorageWebFunction(),
            ToastFunction(),
            UiWebFunction.ClosePageWebFunction,
            LogWebFunction(),
            TrackWebFunction(),
            HttpRequestWebFunction(),
            OpenPageWebFunction(),
            LoadingWebFunction(),
            ClipboardWebFunction(),
            DeviceInfoWebFunction(),
            UiWebFunction.CloseButtonWebFunction,
            UiWebFunction.NavigationWebFunction,
            UiWebFunction.BackgroundColorWebFunction,
            GetScreenInfoWebFunction(),
            GameMessageWebFunction(),
            GetUserInfoWebFunction(),
            ThirdLoginWebFunction(),
            ThirdBindWebFunction(),
            UserStatusFunction(),
            EvaluateJavascriptFunction()
        )
    }
}
