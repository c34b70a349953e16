/*
 * Forwards a page's "trackEvent" call to XDGCommon.trackEvent, copying the event name and the
 * optional eventsMap object into a plain map. Unparsable JSON is dropped without logging, and no
 * reply is sent to the page.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.XDGCommon
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

class TrackWebFunction : IWebFunction {
    override fun getName(): String {
        return "trackEvent"
    }

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $name \n with data: $data ")
        runCatching {
            JSONObject(data)
        }.onSuccess { o ->
            val eventName = o.optString("trackEvent")
            // optString returns an empty string when trackEvent is absent, so such requests are
            // logged and skipped. Because onSuccess is inline, this return leaves handler itself.
            if (eventName.isEmpty()) {
                XDLogger.w("trackEvent eventName is empty")
                return
            }
            val eventsMapJson = o.optJSONObject(
                "eventsMap"
            )
            // Without an eventsMap object the event is still tracked, with an empty map.
            val eventsMap: MutableMap<String, Any> = HashMap()
            if (eventsMapJson != null) {
                val keys = eventsMapJson.keys()
                if (keys != null) {
                    while (keys.hasNext()) {
                        val next = keys.next()
                        // Values are copied as JSONObject returns them, so nested objects stay
                        // JSONObject or JSONArray rather than becoming maps; for example {"a":1}
                        // gives a -> 1.
                        eventsMap[next] = eventsMapJson.get(next)
                    }
                }
            }
            XDGCommon.trackEvent(eventName, eventsMap)
        }
    }
}
